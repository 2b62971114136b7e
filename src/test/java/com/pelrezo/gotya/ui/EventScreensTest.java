/*
 * Exercises the event list and event detail fragments under Robolectric, using rows written
 * straight into the events table through DatabaseHelper. Each test hosts one fragment in Host
 * through start. It then either posts a DeviceSelectedEvent or builds the detail fragment for a
 * row id, and drives the main looper with waitUntil until background loading has filled the views.
 * The Drive test points AppPreferences at a local DriveServer and registers this test object on
 * the shared EventBus, so onProgress collects every DownloadProgressEvent into progress. tearDown
 * stops that server and clears the helper held by OpenHelperManager, so no database helper carries
 * over to the next test.
 */
package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.stub.DriveServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.bus.DeviceSelectedEvent;
import com.pelrezo.gotya.bus.DownloadProgressEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.EventManager;
import com.pelrezo.gotya.sync.DriveClient;
import com.pelrezo.gotya.utils.IoUtils;
import com.pelrezo.gotya.view.EventView;
import com.pelrezo.gotya.view.ProgressWheel;
import com.pelrezo.gotyalite.R;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {
    private static final String ACCOUNT = "me@example.com";
    /**
     * Decoded with flag 0, Base64.DEFAULT. The same bytes serve as the stored attachment and as
     * the content uploaded to Drive, so tests can compare what the viewer or the download returns
     * byte for byte.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR42mP4z8DwHx9mGBkKAMLXf4HVAzL9AAAAAElFTkSuQmCC", 0);

    /** Hosts the screens; records the item it is asked to open. */
    public static class Host extends org.holoeverywhere.app.Activity implements ItemOpenListener {
        /**
         * Stays -1 until openItem runs. Row ids returned by insert are positive, so an unchanged
         * value means nothing was opened.
         */
        long opened = -1;

        @Override
        public void openItem(long id) {
            opened = id;
        }
    }

    /**
     * Receives events only while the test is registered on the EventBus. Order of arrival is kept,
     * so index 0 is the first progress report and the last index is the final one.
     */
    private final List<DownloadProgressEvent> progress = new ArrayList<DownloadProgressEvent>();
    private DriveServer drive;

    @Subscribe
    public void onProgress(DownloadProgressEvent event) {
        progress.add(event);
    }

    @After
    public void tearDown() {
        // Only the Drive test creates a server, so drive is null in the other tests.
        if (drive != null) {
            drive.stop();
        }
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void listsTheSelectedDevicesEventsNewestFirstOpensAndDeletesThem() {
        AppPreferences.setGdriveAccountName(ACCOUNT);
        long old = insert("dev1", null, "ALARM", 1000, "bundle", "{\"MESSAGE\":\"first\"}");
        long mine = insert("dev1", ACCOUNT, "LOCATION", 3000, "address", "Main Street");
        long newest = insert("dev1", null, "ALARM", 5000);
        long otherAccount = insert("dev1", "other@example.com", "ALARM", 4000);
        long otherDevice = insert("dev2", null, "ALARM", 6000);
        Host host = start(new EventListFragment());
        EventListFragment fragment = (EventListFragment) host.getSupportFragmentManager().getFragments().get(0);

        EventBus.getInstance().post(new DeviceSelectedEvent("dev1"));
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The list fills only after the bus event has been handled and background loading is done,
        // so the looper must be run before the rows exist.
        waitUntil(() -> list.getChildCount() == 3);
        assertArrayEquals(new long[] {newest, mine, old},
                new long[] {list.getItemIdAtPosition(0), list.getItemIdAtPosition(1), list.getItemIdAtPosition(2)});
        // Row 1 is the LOCATION row, whose second line shows the address column. Row 2 is the
        // oldest ALARM row, whose second line shows the MESSAGE value taken from its bundle JSON.
        assertEquals("Main Street", text(list.getChildAt(1), android.R.id.text2));
        assertEquals("first", text(list.getChildAt(2), android.R.id.text2));

        // Host.openItem receives the id given here, so host.opened must equal the row id of
        // position 1.
        list.performItemClick(list.getChildAt(1), 1, mine);
        assertEquals(mine, host.opened);

        // The first context item picked on row 1 takes the count from 3 to 2. The second item
        // picked on row 0 then takes it from 2 to 0.
        contextMenu(list, 1, 0);
        waitUntil(() -> list.getCount() == 2);
        contextMenu(list, 0, 1);
        waitUntil(() -> list.getCount() == 0);
        // Only the device's own events of the account or of none went.
        assertNotNull(EventManager.getEventById(otherAccount));
        assertNotNull(EventManager.getEventById(otherDevice));
    }

    @Test
    public void showsTheEmptyTextForADeviceWithoutEvents() {
        // No rows are inserted, so dev1 has no events and the empty view becomes shown once
        // loading ends.
        Host host = start(new EventListFragment());
        final View empty = host.getSupportFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.empty);

        EventBus.getInstance().post(new DeviceSelectedEvent("dev1"));
        waitUntil(() -> empty.isShown());
        assertEquals("No events for this device", ((android.widget.TextView) empty).getText().toString());
    }

    @Test
    public void showsEveryCardOfALocatedEventWithAttachment() throws Exception {
        // Every optional column is filled: inline attachment bytes with their MIME type, a Drive
        // file id, coordinates, accuracy 25, an address, a GPS time and a bundle JSON. Every card
        // should therefore be visible.
        long id = insert("dev1", ACCOUNT, "PHOTO", 1000, "mime_type", "image/png", "attachment", PNG,
                "drive_attachment", "file1", "latitude", 48.5, "longitude", 2.25, "accuracy", 25,
                "address", "Champ de Mars", "gps_time", 2000L, "bundle", "{\"BATTERY\":\"80\"}");
        Host host = start(EventDetailFragment.newInstance(id));
        final EventView view = eventView(host);
        // The checks read the view's texts through EventView.toString, so the wait ends once the
        // type label "Photo" has been bound.
        waitUntil(() -> view.toString().contains("Photo"));

        String text = view.toString();
        // Accuracy 25 is expected as "25 m.". Both the bundle key BATTERY and its value 80 must
        // appear.
        for (String expected : new String[] {"Champ de Mars", "25 m.", ACCOUNT, "BATTERY", "80"}) {
            assertTrue(text, text.contains(expected));
        }
        // A delta of 0 requires the camera target latitude to equal the stored 48.5 exactly.
        assertEquals(48.5, ((com.google.android.gms.maps.MapView) view.findViewById(R.id.mapview))
                .getMap().getCameraPosition().target.latitude, 0);

        final ImageView image = (ImageView) view.findViewById(R.id.image);
        // The image is set only after the attachment has been decoded, so the looper must run
        // again before it is clicked.
        waitUntil(() -> image.getDrawable() != null);

        image.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("gotya.android.intent.action.VIEW", intent.getAction());
        // The viewer URI is the attachments content URI with the event id appended, so one id
        // addresses both the event and its attachment.
        assertEquals(ContentUris.withAppendedId(Contract.Attachments.CONTENT_URI, id), intent.getData());
        assertEquals(AttachmentActivity.class.getName(),
                host.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // the viewer reads the attachment through the provider
        assertEquals("image/png", host.getContentResolver().getType(intent.getData()));
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The true argument is passed through to IoUtils.copyStream. The bytes read back must
        // equal PNG, which proves the provider serves the stored column.
        IoUtils.copyStream(host.getContentResolver().openInputStream(intent.getData()), stored, true);
        assertArrayEquals(PNG, stored.toByteArray());
        view.findViewById(R.id.button_send).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(host).getNextStartedActivity().getAction());
        view.findViewById(R.id.button_drive).performClick();
        // The Drive link is built from the drive_attachment value file1.
        assertEquals("https://drive.google.com/file/d/file1", shadowOf(host).getNextStartedActivity().getDataString());
        view.findViewById(R.id.button_map).performClick();
        // Coordinates are written with six decimals, so 48.5 and 2.25 appear as
        // 48.500000,2.250000.
        assertTrue(shadowOf(host).getNextStartedActivity().getDataString().contains("48.500000,2.250000"));
    }

    @Test
    public void showsAnEventWithoutAttachmentOrLocation() {
        // Only the required columns are set, with no attachment, location, sync file or bundle.
        // Only the date stays visible while the four cards are GONE.
        long id = insert("dev1", null, "ALARM", 1000);
        Host host = start(EventDetailFragment.newInstance(id));
        final EventView view = eventView(host);
        waitUntil(() -> view.toString().contains("Alarm"));

        assertEquals(View.VISIBLE, view.findViewById(R.id.event_date).getVisibility());
        for (int card : new int[] {R.id.container_image, R.id.card_location, R.id.event_sync, R.id.card_extra}) {
            assertEquals(View.GONE, view.findViewById(card).getVisibility());
        }
    }

    @Test
    public void downloadsTheAttachmentFromDriveAndAllowsARetryAfterAFailure() throws Exception {
        drive = new DriveServer();
        String url = drive.start();
        // The app's own Drive client reaches the local server only because its root URL is stored
        // here before any screen starts.
        AppPreferences.setDriveRootUrl(url);
        AccountManager accounts = AccountManager.get(App.getContext());
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(account);
        // A cached token for the Drive scopes lets the app fetch it from AccountManager without
        // any sign-in screen.
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/drive.appdata", "token");
        // This separate Drive client sends a fixed bearer header. It uploads PNG once to obtain a
        // real file id for the event row.
        Drive service = new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer token")).setRootUrl(url).build();
        String fileId = new DriveClient(service).createFile("root", "photo.png", "image/png", PNG).getId();
        // Registered before any click, so progress receives the download's first event as well as
        // its last.
        EventBus.getInstance().register(this);

        long id = insert("dev1", ACCOUNT, "PHOTO", 1000, "mime_type", "image/png", "drive_attachment", fileId);
        final EventView view = eventView(start(EventDetailFragment.newInstance(id)));
        waitUntil(() -> view.toString().contains("Photo"));
        final View send = view.findViewById(R.id.button_send);
        // The send button stays hidden while the attachment exists only on Drive.
        assertEquals(View.GONE, send.getVisibility());
        view.findViewById(R.id.image).performClick();

        // Clicking the image starts the download. The send button appearing marks its end.
        waitUntil(() -> send.getVisibility() == View.VISIBLE);
        // The first progress value is -1 and the last event reports completion. The downloaded
        // bytes are then written into the event row.
        assertEquals(-1, progress.get(0).getProgress());
        assertTrue(progress.get(progress.size() - 1).isComplete());
        assertArrayEquals(PNG, EventManager.getEventById(id).getAttachment());

        // No file with id nofile exists on the server, so this download must fail.
        long missing = insert("dev1", ACCOUNT, "PHOTO", 1000, "mime_type", "image/png", "drive_attachment", "nofile");
        final EventView failing = eventView(start(EventDetailFragment.newInstance(missing)));
        waitUntil(() -> failing.toString().contains("Photo"));
        View image = failing.findViewById(R.id.image);
        ProgressWheel wheel = (ProgressWheel) failing.findViewById(R.id.progresswheel);
        image.performClick();
        // The wheel shows as soon as the click starts the download.
        assertTrue(wheel.getWheelVisibility());
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The last progress event carries an error whose message names the missing file id. The
        // wheel is hidden again, and a second click shows it, so a retry is allowed.
        assertTrue(progress.get(progress.size() - 1).getError().getMessage().contains("nofile"));
        assertFalse(wheel.getWheelVisibility());
        image.performClick();
        assertTrue(wheel.getWheelVisibility());
        // EventBus.getInstance() returns a shared bus, so the test unregisters to stop receiving
        // posts from later tests.
        EventBus.getInstance().unregister(this);
    }

    /**
     * Writes a row directly, defaulting deleted and forcesync to false. Extra columns come as
     * alternating name and value pairs, and putObject stores each value by its runtime type:
     * Double, Integer, Long, String or byte[]. Returns the row id from SQLiteDatabase.insert,
     * which is -1 if the insert fails.
     */
    private static long insert(String device, String account, String type, long date, Object... columns) {
        ContentValues values = new ContentValues();
        values.put("device", device);
        values.put("account", account);
        values.put("type", type);
        values.put("date_added", date);
        values.put("deleted", false);
        values.put("forcesync", false);
        for (int i = 0; i < columns.length; i += 2) {
            values.putObject((String) columns[i], columns[i + 1]);
        }
        return DatabaseHelper.getHelper().getWritableDatabase().insert("events", null, values);
    }

    private static Host start(Fragment fragment) {
        Host host = Robolectric.setupActivity(Host.class);
        // commitNow adds the fragment synchronously, so callers can read getFragments().get(0)
        // right after start returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    private static EventView eventView(Host host) {
        // Relies on the detail fragment's root being a ViewGroup whose first child is the
        // EventView.
        return (EventView) ((android.view.ViewGroup) host.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu item. */
    private static void contextMenu(ListView list, int position, int item) {
        // Under Robolectric the context menu shows as an alert dialog, and clickOnItem picks an
        // entry by position.
        list.showContextMenuForChild(list.getChildAt(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Runs the main looper, advancing its clock, while background work finishes. */
    private static void waitUntil(BooleanSupplier condition) {
        // At most 300 rounds, each advancing looper time by 100 ms and sleeping 10 ms of real
        // time, so background threads can finish. This allows about 30 s of looper time in total.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into an AssertionError, which fails the test instead of
                // being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition that never became true fails here.
        assertTrue(condition.getAsBoolean());
    }
}
