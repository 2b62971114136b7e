package com.pelrezo.gotya.ui;

import android.os.Bundle;
import android.widget.ImageView;

import org.holoeverywhere.app.Activity;

/**
 * Shows an event's attachment (the "gotya.android.intent.action.VIEW" action on an Attachments
 * URI).
 */
public class AttachmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        imageView.setImageURI(getIntent().getData());
        setContentView(imageView);
    }
}
