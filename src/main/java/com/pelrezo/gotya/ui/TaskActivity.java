package com.pelrezo.gotya.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;

/**
 * Shows a sequence of steps one at a time, each step a fragment filling the screen. The first
 * step shows once onCreate has added the steps; nextStep after the last one finishes the
 * activity.
 */
public class TaskActivity extends Activity {
    private final List<Fragment> steps = new ArrayList<Fragment>();
    private int current = -1;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        nextStep();
    }

    protected void addStep(Fragment step) {
        steps.add(step);
    }

    protected void nextStep() {
        if (++current < steps.size()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, steps.get(current))
                    .commit();
        } else {
            finish();
        }
    }
}
