/*
 * Wraps its children in a card with a title header. The constructor inflates a fixed layout into
 * itself and keeps its inner content container; after that, every addView overload and
 * removeAllViews go to that container rather than to the card. The orientation given to the card
 * in XML is passed on to the content, while the card itself stacks header and content vertically.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.gotyalite.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;

/**
 * A card-like linear layout with a nice titled header
 */
public class CardLinearLayout extends LinearLayout {

    /**
     * Null while the constructor inflates the card layout, which makes the addView overloads
     * attach that layout to the card itself; once set, it receives all later children.
     */
    protected LinearLayout content;

    private TextView titleView;

    public CardLinearLayout(Context context) {
        this(context, null);
    }

    public CardLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A missing title attribute leaves the header text empty.
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.CardLinearLayout);
        // Read before forcing VERTICAL, because the XML orientation belongs to the content, not to
        // the header-plus-content stack.
        int orientation = getOrientation();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.view_cardlinearlayout, this, true);
        content = (LinearLayout) root.findViewById(android.R.id.content);
        content.setOrientation(orientation);
        titleView = (TextView) root.findViewById(android.R.id.title);
        setTitle(a.getString(R.styleable.CardLinearLayout_android_title));
        a.recycle();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    @Override
    public void removeAllViews() {
        // Only the content is cleared, so the header and its title survive a reset.
        content.removeAllViews();
    }

    @Override
    public void addView(View child) {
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
}
