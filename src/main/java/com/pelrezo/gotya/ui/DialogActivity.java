/*
 * Builds a dialog-styled screen from the activity_dialog layout: the activity's title is mirrored
 * into the layout's title view, and the icon, message and buttons are filled in by setter calls
 * after onCreate. Every setter looks its view up in that layout, so none works before
 * setContentView has run. getButton maps the three DialogInterface button constants to the
 * layout's button ids, and setButton uses it to give each button its text and listener.
 */
package com.pelrezo.gotya.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.gotyalite.R;

import org.holoeverywhere.app.Activity;

/**
 * An activity shown as a dialog: a title with its icon, an icon beside the message, and up to
 * three buttons.
 */
public class DialogActivity extends Activity {
    private TextView title;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_dialog);
        // Kept in a field because onTitleChanged and setTitleIcon both use it; a title change
        // before this line would hit a null field.
        title = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void onTitleChanged(CharSequence text, int color) {
        super.onTitleChanged(text, color);
        title.setText(text);
    }

    public void setTitleIcon(int resId) {
        // Puts the drawable at the start of the title text; resId 0 removes it.
        title.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setIconResource(int resId) {
        ((ImageView) findViewById(R.id.icon)).setImageResource(resId);
    }

    public void setMessage(int resId) {
        ((TextView) findViewById(R.id.message)).setText(resId);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, textId, listener);
    }

    public void setNeutralButton(int textId, View.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, textId, listener);
    }

    /**
     * A button shows once it is given its text.
     */
    private void setButton(int which, int textId, View.OnClickListener listener) {
        Button button = getButton(which);
        button.setText(textId);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE.
     */
    public Button getButton(int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                return (Button) findViewById(R.id.button_positive);
            case DialogInterface.BUTTON_NEUTRAL:
                return (Button) findViewById(R.id.button_neutral);
            // Any other value, including an unknown one, yields the negative button.
            default:
                return (Button) findViewById(R.id.button_negative);
        }
    }
}
