package com.pelrezo.gotya;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.api.client.auth.stub.TokenServer;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.ui.MainActivity;
import com.pelrezo.gotyalite.R;
import com.velraria.endpoint.DeviceEndpointServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app: the launcher activity with the stand-ins running (Drive, the device endpoint,
 * the token server; billing answers unpaid), signed in as the Drive account, and prints what the
 * screen shows. Run it with {@code mvn -B test -Dtest=Start}; the screen is also drawn to
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start extends DriveTestCase {

    @Test
    public void start() throws Exception {
        DeviceEndpointServer endpoint = new DeviceEndpointServer();
        TokenServer tokens = new TokenServer();
        AppPreferences.setDeviceEndpointUrl(endpoint.start());
        AppPreferences.setTokenServerUrl(tokens.start());
        AppPreferences.setLoggedIn(true);
        // another device of the account has put an event on Drive
        remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Wait for the queued syncs, then idle the main looper so that whatever they post back
        // reaches the views before printing.
        awaitSyncs();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("page " + i + (i == pager.getCurrentItem() ? " (shown): " : ": ") + pager.getAdapter().getPageTitle(i));
        }
        printTexts(screen);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText());
        }
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only visible items are printed, matching what the menu would show.
            if (item.isVisible()) {
                System.out.println("menu: " + item.getTitle());
            }
        }

        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw render
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen drawn to target/start.png");

        endpoint.stop();
        tokens.stop();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped with its whole subtree, so only what is on screen is printed;
        // text views with empty text are left out too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
