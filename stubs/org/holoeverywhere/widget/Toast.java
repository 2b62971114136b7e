// Stand-in for HoloEverywhere (not served): a Toast whose makeText returns the HoloEverywhere type.
package org.holoeverywhere.widget;

import android.content.Context;
import android.graphics.Color;

public class Toast extends android.widget.Toast {

    public Toast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // The text sits in its own layout, so a background set on getView() frames it.
        android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
        layout.setBackgroundResource(android.R.drawable.toast_frame);
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setText(text);
        layout.addView(view);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        return toast;
    }
}
