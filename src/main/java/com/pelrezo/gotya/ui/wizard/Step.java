/*
 * Base fragment for wizard steps. onCreateView fills a shared layout with the subclass's hint and
 * button texts and sends clicks to onAction. onResume calls done when isDone reports true, so work
 * finished in another activity advances the wizard once the user comes back.
 */
package com.pelrezo.gotya.ui.wizard;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrezo.gotya.bus.ActionEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotyalite.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * A wizard step: a hint and one button. A step that finds its work done when it resumes posts an
 * ActionEvent, which moves the wizard on.
 */
public abstract class Step extends Fragment {
    /**
     * String resource ids that each subclass constructor passes in.
     */
    private final int hint;
    private final int action;

    protected Step(int hint, int action) {
        this.hint = hint;
        this.action = action;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step, container, false);
        ((TextView) view.findViewById(R.id.description)).setText(hint);
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume, so a step whose condition stays true posts again each
        // time it resumes.
        if (isDone()) {
            done();
        }
    }

    protected void done() {
        EventBus.getInstance().post(new ActionEvent());
    }

    protected abstract boolean isDone();

    /**
     * The button was pressed.
     */
    protected abstract void onAction();
}
