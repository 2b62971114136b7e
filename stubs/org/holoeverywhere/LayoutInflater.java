// Stand-in for HoloEverywhere (not served): an inflater that builds bare widget tags as HoloEverywhere widgets.
package org.holoeverywhere;

import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {
    // Bare tags built from org.holoeverywhere.widget, because the project casts these views to the HoloEverywhere types.
    private static final List<String> HOLO_WIDGETS = Arrays.asList(
            "TextView", "LinearLayout", "ListView", "Button", "ImageButton", "FrameLayout");

    private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

    public LayoutInflater(android.view.LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    public static LayoutInflater from(Context context) {
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
        if (inflater instanceof LayoutInflater) {
            return (LayoutInflater) inflater;
        }
        return new LayoutInflater(inflater, context);
    }

    public static View inflate(Context context, int resource) {
        return from(context).inflate(resource);
    }

    public View inflate(int resource) {
        return inflate(resource, null);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new LayoutInflater(this, newContext);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        if (HOLO_WIDGETS.contains(name)) {
            // The full name, because LayoutInflater caches constructors statically by the name passed.
            return createView("org.holoeverywhere.widget." + name, null, attrs);
        }
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // not in this package; the next prefix is tried
            }
        }
        // android.view. is the last place a bare tag can come from
        return super.onCreateView(name, attrs);
    }
}
