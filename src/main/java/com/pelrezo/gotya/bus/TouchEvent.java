package com.pelrezo.gotya.bus;

import android.view.MotionEvent;

/**
 * Posted when the user touches the main screen (once per gesture).
 */
public class TouchEvent {
    public TouchEvent(MotionEvent motionEvent) {
    }
}
