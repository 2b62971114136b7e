/*
 * Copies a long-pressed TextView's text to the clipboard through the legacy text clipboard API and
 * shows a confirmation toast.
 */
package com.pelrezo.gotya.utils;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.gotyalite.R;

public class LongClickCopyListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        // Returning false for other views leaves the long press unconsumed; returning true below
        // consumes it.
        if (!(view instanceof TextView)) return false;
        TextView textView = (TextView) view;
        String text = textView.getText().toString();

        ClipboardManager clipboardManager = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(text);

        ToastUtils.showToast(view.getContext(), R.string.toast_copied_to_clipboard);
        return true;
    }
}
