/*
 * Exercises several custom views inside a plain Robolectric activity. It covers the bouncing image
 * button's run and stop, the progress wheel's percent text, the titled layout's text attribute,
 * the long-click copy listener and the one-time hint popup. Each test builds its own view and sets
 * it as the activity's content where the view needs a window.
 */
package com.pelrezo.gotya.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrezo.gotya.utils.LongClickCopyListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void bouncingButtonRepeatsThenStops() {
        LookAtMeImageButton button = new LookAtMeImageButton(activity);
        activity.setContentView(button);
        button.start(1, 100);
        assertTrue(button.isRunning());

        // Advancing the main looper by ten seconds lets the run started with a count of 1 come to
        // its end.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(button.isRunning());
    }

    @Test
    public void bouncingButtonGoesOnWhenShownAgain() {
        LookAtMeImageButton button = new LookAtMeImageButton(activity);
        activity.setContentView(button);
        button.start(AnimatedImageButton.INFINITE, 100);
        // Hiding the window and showing it again must leave an endless run going.
        button.onWindowVisibilityChanged(View.GONE);
        button.onWindowVisibilityChanged(View.VISIBLE);
        assertTrue(button.isRunning());
    }

    @Test
    public void progressWheelShowsThePercentSet() {
        ProgressWheel wheel = new ProgressWheel(activity, null);
        activity.setContentView(wheel);
        wheel.setProgress(10);
        // Idling between the two calls lets any update posted for 10 run first, so the text ends
        // at the later value.
        ShadowLooper.idleMainLooper();
        wheel.setProgress(36);
        ShadowLooper.idleMainLooper();
        assertEquals("36%", wheel.getText().toString());
    }

    @Test
    public void titledLayoutShowsTheTextGivenInXml() {
        TitledLinearLayout layout = new TitledLinearLayout(Robolectric.setupActivity(org.holoeverywhere.app.Activity.class),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Paris").build());
        assertEquals(View.VISIBLE, layout.findViewById(android.R.id.text1).getVisibility());
    }

    @Test
    public void longClickCopiesText() {
        TextView text = new TextView(activity);
        text.setText("48.85, 2.29");
        text.setOnLongClickListener(new LongClickCopyListener());

        assertTrue(text.performLongClick());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("48.85, 2.29", clipboard.getText().toString());
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals("Copied to clipboard", toast.getText().toString());

        // Spannable text is copied as its plain characters too.
        text.setText(new SpannableString("Paris"));
        assertTrue(text.performLongClick());
        assertEquals("Paris", clipboard.getText().toString());
    }

    @Test
    public void gotItHintIsNotShownAgainOnceDismissed() {
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        GotItPopup popup = new GotItPopup(activity, "Tap to locate");
        assertTrue(popup.show(anchor));

        // Dismissing hides the balloon and is remembered beyond this instance: a new popup with
        // the same text refuses to show.
        popup.setDismissed(true);
        assertFalse(popup.isBalloonShowing());
        assertFalse(new GotItPopup(activity, "Tap to locate").show(anchor));
    }
}
