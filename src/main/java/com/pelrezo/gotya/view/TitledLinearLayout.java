package com.pelrezo.gotya.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.pelrezo.gotya.utils.LongClickCopyListener;
import com.pelrezo.gotyalite.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

/**
 * Vertical layout built from a template holding a title, a text line, an optional widget and a
 * content container. Children added later are redirected into the container, which takes the
 * orientation declared on the layout itself. Title, text and widget layout come from android
 * attributes, and a LongClickCopyListener is attached to the text line. The addView overrides fall
 * back to the superclass while content is still null, which is how the template itself is attached
 * to this view.
 */
public class TitledLinearLayout extends LinearLayout {

    private TextView titleView;
    private TextView textView;
    protected LinearLayout content;

    public TitledLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitledLinearLayout(Context context) {
        this(context, null);
    }

    public TitledLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Keeps the orientation read from XML by the superclass before forcing VERTICAL, then
        // gives it to the content container.
        int oldOrientation = getOrientation();

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitledLinearLayout);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view calls addView while content is null, so the template goes into
        // this layout itself.
        View view = inflater.inflate(R.layout.view_titledlinearlayout, this, true);

        content = (LinearLayout) view.findViewById(android.R.id.content);
        content.setOrientation(oldOrientation);

        int widgetId = a.getResourceId(R.styleable.TitledLinearLayout_android_widgetLayout, 0);
        if (widgetId > 0) {
            // Inflated with this view as parent for its layout params, but not attached, then
            // added to the widget container.
            View widget = inflater.inflate(widgetId, this, false);
            ViewGroup container = (ViewGroup) view.findViewById(R.id.container_widget);
            container.addView(widget);
        }

        textView = (TextView) view.findViewById(android.R.id.text1);
        // setText shows the text line even for a null string; it is hidden again below when the
        // attribute is missing.
        setText(a.getString(R.styleable.TitledLinearLayout_android_text));

        titleView = (TextView) view.findViewById(android.R.id.title);
        setTitle(a.getString(R.styleable.TitledLinearLayout_android_title));

        textView.setOnLongClickListener(new LongClickCopyListener());

        // Without a text attribute the text line stays hidden until setText.
        if (a.getString(R.styleable.TitledLinearLayout_android_text) == null) {
            textView.setVisibility(View.GONE);
        }

        a.recycle();
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    public void setText(int resid) {
        textView.setText(resid);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void removeAllViews() {
        // Clears only the content container; the title, text and widget stay.
        content.removeAllViews();
    }

    @Override
    public void addView(View child) {
        // content is null only while the constructor inflates the template.
        if (content == null) {
            super.addView(child);
        } else {
            content.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (content == null) {
            super.addView(child, index);
        } else {
            content.addView(child, index);
        }
    }


    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (content == null) {
            super.addView(child, params);
        } else {
            content.addView(child, params);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (content == null) {
            super.addView(child, index, params);
        } else {
            content.addView(child, index, params);
        }
    }

    public float getTextSize() {
        return textView.getTextSize();
    }

    /**
     * unit is a TypedValue complex unit, as in TextView.setTextSize.
     */
    public void setTextSize(int unit, float value) {
        textView.setTextSize(unit, value);
    }
}
