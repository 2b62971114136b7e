/*
 * Shows the selected remote device on a map with the time and address of its last known location,
 * and tracks and reports whether that device can be reached. A DeviceSelectedEvent from the event
 * bus sets the device id and restarts a loader run by DeviceMapController. The controller reports
 * back through onDeviceLocated or onNoDevice, and these feed the last ping time to
 * ConnectionTracker. ConnectionTracker keeps one Connection status per device id. On a change it
 * notifies CroutonPresenter, which shows status toasts, and statusListener, which animates,
 * retries or vibrates. Moving a device to CONNECTING sends a locate command and arms a 20-second
 * timeout, and the statuses survive recreation through the saved instance state.
 */
package com.pelrezo.gotya.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.bus.DeviceSelectedEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.commands.CommandClientFactory;
import com.pelrezo.gotya.commands.RemoteCommands;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.ui.controllers.DeviceMapController;
import com.pelrezo.gotya.utils.DeviceInfo;
import com.pelrezo.gotya.utils.ErrorMessages;
import com.pelrezo.gotya.utils.LongClickCopyListener;
import com.pelrezo.gotya.utils.VibratorUtils;
import com.pelrezo.gotya.view.AnimatedImageButton;
import com.pelrezo.gotya.view.MapView;
import com.pelrezo.gotya.view.RelativeTimeView;
import com.pelrezo.gotyalite.R;
import com.google.android.gms.maps.MapsInitializer;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * Main map fragment for fetching, displaying and tracking the remote device.
 *
 */
public class MapFragment extends Fragment implements DeviceMapController.MapCallback,SelectionBackHandler,
        ItemOpenListener {

    private MapView mapView;
    /**
     * Acts as loader callbacks and map controller, and reports results back through the
     * MapCallback methods below.
     */
    private DeviceMapController deviceLoader;
    /**
     * Currently selected device, null until the first DeviceSelectedEvent arrives; reloadDevice
     * does nothing while it is null.
     */
    private String deviceId;
    private RelativeTimeView dateView;
    private TextView messageView;
    private CroutonPresenter croutonPresenter;
    /**
     * Stays null if the options menu has no remote-control item, in which case
     * startRemoteAnimation does nothing.
     */
    private AnimatedImageButton remoteButton;
    private ConnectionTracker connectionTracker;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        super.onCreateView(inflater, parent, savedState);

        View contentView = inflater.inflate(R.layout.fragment_map, parent, false);

        croutonPresenter = new CroutonPresenter(this, (ViewGroup) contentView.findViewById(R.id.container_croutons));
        connectionTracker = new ConnectionTracker();
        // Restored statuses are put straight into the map without notifying, so adding listeners
        // afterwards triggers no toasts for them.
        connectionTracker.restore(savedState);
        // The tracker holds listeners only through weak references, so both listeners are kept
        // alive by this fragment's own fields.
        connectionTracker.addListener(croutonPresenter);
        connectionTracker.addListener(statusListener);

        dateView = (RelativeTimeView) contentView.findViewById(R.id.date);
        messageView = (TextView) contentView.findViewById(R.id.message);
        messageView.setOnLongClickListener(new LongClickCopyListener());
        messageView.setSelected(true);
        mapView = (MapView) contentView.findViewById(R.id.mapview);

        // The map keeps its state in its own bundle under "gmap_state", which onSaveInstanceState
        // writes.
        if (savedState != null) {
            mapView.onCreate(savedState.getParcelable("gmap_state"));
        } else {
            mapView.onCreate(null);
        }

        deviceLoader = new DeviceMapController(inflater.getContext(), mapView, this);
        deviceLoader.setListener(this);

        setHasOptionsMenu(true);
        // Paired with unregister in onDestroyView, so bus events reach the fragment only while its
        // view exists.
        EventBus.getInstance().register(this);
        return contentView;
    }


    @com.squareup.otto.Subscribe
    public void busMessage(DeviceSelectedEvent event) {
        // Selecting the device that is already shown is ignored, so the loader does not restart;
        // the event's id must not be null, since equals is called on it.
        if (!event.getDeviceId().equals(deviceId)) {
            // The presenter is told first, so it drops any toast of the previous device before the
            // new device's statuses arrive.
            croutonPresenter.setDeviceId(event.getDeviceId());
            deviceId = event.getDeviceId();
            reloadDevice();
        }
    }


    /**
     * Uses loader id 0 with the device id in the args; restartLoader drops any load still running
     * for the previous device.
     */
    private void reloadDevice() {
        if (deviceId!=null) {
            Bundle bundle = new Bundle();
            bundle.putString("device",deviceId);
            getLoaderManager().restartLoader(0, bundle, deviceLoader);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // May be absent from the inflated menu, so a null item leaves remoteButton unset.
        MenuItem remoteControl = menu.findItem(R.id.menu_remote_control);

        if (remoteControl != null) {
            remoteButton = (AnimatedImageButton) MenuItemCompat.getActionView(remoteControl);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        MapsInitializer.initialize(getActivity());

        // The remote controls are added only when the layout has their container, and the tag
        // lookup reuses the copy that the child fragment manager restored after recreation instead
        // of adding a second one.
        if (getView().findViewById(R.id.container_remote_controls) != null) {
            Fragment controlsFragment = (Fragment) getChildFragmentManager().findFragmentByTag("remote-controls");

            if (controlsFragment == null) {
                controlsFragment = new RemoteControlFragment();

                getChildFragmentManager().beginTransaction()
                        .add(R.id.container_remote_controls, controlsFragment,"remote-controls")
                        .commit();
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mapView != null) {
            mapView.onDestroy();
        }
        Crouton.cancelAllCroutons();
        EventBus.getInstance().unregister(this);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        connectionTracker.save(state);

        Bundle map = new Bundle();

        if (mapView != null) {
            mapView.onSaveInstanceState(map);
        }
        // Always stores a bundle, even an empty one when there is no map view, so onCreateView can
        // hand it back to the map.
        state.putParcelable("gmap_state", map);
    }


    /**
     * Consumes the back press only when an open info window was actually dismissed.
     */
    @Override
    public boolean handleBack() {
        return deviceLoader.dismissInfoWindow();
    }


    @Override
    public void openItem(long locationId) {
        FragmentActivity activity = getActivity();

        // An activity that handles items itself gets the id; otherwise a view intent for the
        // location URI is started, e.g. id 42 gives CONTENT_URI/42.
        if (activity instanceof ItemOpenListener) {
            ((ItemOpenListener)activity).openItem(locationId);
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(ContentUris.withAppendedId(Contract.Locations.CONTENT_URI, locationId));
            activity.startActivity(viewIntent);
        }
    }


    @Override
    public void onDeviceLocated(com.google.android.gms.maps.model.Marker marker, String address, Date timestamp) {
        // The marker is not used; the timestamp also goes to the tracker, which may mark the
        // device CONNECTED from it.
        dateView.setDate(timestamp);
        messageView.setText(address);
        connectionTracker.updateFromDate(deviceId, timestamp);
    }


    @Override
    public void onNoDevice() {
        // A null date tells the tracker there is no ping; it sets UNCONNECTED only when the device
        // has no status yet.
        dateView.setText("---");
        messageView.setText("");
        connectionTracker.updateFromDate(deviceId, null);
    }


    private void startRemoteAnimation(int count) {
        // A start is skipped while an animation runs, so repeated CONNECTED updates don't restart
        // it.
        if (remoteButton != null && !remoteButton.isRunning()) {
            remoteButton.start(count, 1000);
        }
    }

    @Override
    public void setUserVisibleHint(boolean activated) {
        // Acts only on a change from hidden to visible, which is why the check comes before super
        // updates getUserVisibleHint; the retry changes nothing unless the device is UNCONNECTED.
        if (activated && getUserVisibleHint()!=activated) {
            if (deviceId != null) {
                connectionTracker.retryConnecting(deviceId);
            }
        }
        super.setUserVisibleHint(activated);
    }


    /**
     * Shows one toast at a time in the given container for the currently selected device. It keeps
     * the fragment only weakly, and a toast is built only while the fragment still has an
     * activity.
     */
    private static class CroutonPresenter implements View.OnClickListener, ConnectionTracker.ConnectionListener {
        private WeakReference<Fragment> fragmentRef;
        private ViewGroup container;
        private Crouton currentToast;
        private String deviceId;

        public CroutonPresenter(Fragment fragment, ViewGroup container) {
            this.fragmentRef = new WeakReference<Fragment>(fragment);
            this.container = container;
        }

        @Override
        public void onStatusChanged(String deviceId, Connection oldStatus, Connection newStatus) {
            // Updates for other devices are dropped, and until setDeviceId is called every update
            // is dropped.
            if (!deviceId.equals(this.deviceId)) {
                return;
            }

            switch (newStatus.status) {
                case CONNECTED:
                    // A first-known CONNECTED status (old status null, e.g. from a recent ping)
                    // gets no toast; only a change into CONNECTED, e.g. from CONNECTING, shows
                    // one.
                    if (oldStatus != null) {
                        dismissCurrent();
                        currentToast = buildToast(R.string.toast_connected, Style.CONFIRM, Configuration.DURATION_SHORT);
                    } else {
                        return;
                    }
                    break;
                case TIMED_OUT:
                    dismissCurrent();
                    // An infinite duration keeps the alert up until it is tapped or the next
                    // status replaces it.
                    currentToast = buildToast(R.string.toast_timed_out, Style.ALERT, Configuration.DURATION_INFINITE);
                    break;
                case ERROR:
                    String message;
                    // A network IOException gets a fixed message; other exceptions are mapped
                    // through ErrorMessages.
                    if (newStatus.error instanceof IOException) {
                        message = App.getContext().getString(R.string.toast_network_unavailable);
                    } else {
                        message = ErrorMessages.getErrorMessage(newStatus.error);
                    }

                    dismissCurrent();
                    currentToast = buildToast(message, Style.ALERT, Configuration.DURATION_INFINITE);
                    break;
                case CONNECTING:
                    dismissCurrent();
                    // The loading layout stays up for 20000 ms, the same delay the tracker waits
                    // before it marks the request TIMED_OUT.
                    currentToast = buildToast(R.string.toast_connecting, R.layout.crouton_loading, Style.INFO, 20000);
                    break;

                default:
                    // UNCONNECTED and any other status return here without touching the toast
                    // currently shown.
                    return;
            }

            // buildToast returns null when the fragment is gone or detached, so nothing is shown
            // then.
            if (currentToast != null) {
                currentToast.setOnClickListener(this).show();
            }
        }

        /**
         * A layout of 0 makes a plain text toast; any other layout is inflated and its text1 view,
         * if present, gets the message; the duration is cast to int.
         */
        private Crouton buildToast(String message, int layout, Style style,long duration) {
            Activity activity = getHostActivity();

            if (activity == null) {
                return null;
            }

            Crouton toast;

            if (layout == 0) {
                toast = Crouton.makeText(activity, message, style, container);
            } else {
                View view = LayoutInflater.from(activity).inflate(layout);
                TextView text = (TextView) view.findViewById(android.R.id.text1);

                if (text != null) {
                    text.setText(message);
                }
                toast = Crouton.make(activity, view, container);
            }
            return toast.setConfiguration(new Configuration.Builder().setDuration((int) duration).build());
        }

        private Crouton buildToast(String message, Style style, long duration) {
            return buildToast(message, 0, style, duration);
        }

        private Crouton buildToast(int messageRes, int layoutRes, Style style, long duration) {
            String message = container.getResources().getString(messageRes);
            return buildToast(message, layoutRes, style, duration);
        }

        private Crouton buildToast(int messageRes, Style style, long duration) {
            String message = container.getResources().getString(messageRes);
            return buildToast(message, 0, style, duration);

        }

        /**
         * Returns null once the fragment has been collected or has no activity.
         */
        private Activity getHostActivity() {
            Fragment fragment = fragmentRef.get();
            return fragment == null ? null : fragment.getActivity();
        }

        /**
         * Tapping a toast dismisses it, which is the only way to close the infinite alerts before
         * the next status.
         */
        @Override
        public void onClick(View view) {
            dismissCurrent();
        }

        /**
         * Resets currentToast so further dismisses do nothing until a new toast is built.
         */
        public void dismissCurrent() {
            if (currentToast != null) {
                currentToast.setLifecycleCallback(null);
                currentToast.cancel();
                currentToast = null;
            }
        }

        public void setDeviceId(String deviceId) {
            dismissCurrent();
            this.deviceId = deviceId;
        }
    }

    /**
     * listens to events from <tt>ConnectionTracker</tt> and takes appropriate actions for the
     * fragment.
     */
    private ConnectionTracker.ConnectionListener statusListener = new ConnectionTracker.ConnectionListener() {
        @Override
        public void onStatusChanged(String deviceId, Connection oldStatus, Connection newStatus) {
            switch (newStatus.status) {
                case CONNECTED:
                    // A CONNECTED status reached while the map is hidden animates the remote
                    // button once, but only if the status time is at most 3 minutes old; e.g. a
                    // ping 2 minutes old animates, one 10 minutes old does not.
                    if (!getUserVisibleHint() && newStatus.getAge() <= TimeUnit.MINUTES.toMillis(3)) {
                        startRemoteAnimation(AnimatedImageButton.NO_REPEAT);
                    }
                    break;
                case UNCONNECTED:
                    // Runs inside the tracker's notification, so the nested change to CONNECTING
                    // and its notifications happen before this outer notification finishes.
                    if (getUserVisibleHint()) {
                        connectionTracker.retryConnecting(deviceId);
                    }
                    break;
                case TIMED_OUT:
                case ERROR:
                    VibratorUtils.vibratePattern(App.getContext());
                    break;
            }
        }
    };


    /**
     * Tracks the connection status of each device, notifies listeners of changes and times out
     * pending connection attempts.
     *
     */
    private static class ConnectionTracker implements Handler.Callback, RemoteCommands.CommandCallback {
        /**
         * Last known status per device id; a device has no entry until a ping date, restore or a
         * command result sets one.
         */
        private HashMap<String,Connection> statuses = new HashMap<String,Connection>();
        private ArrayList<WeakReference<ConnectionListener>> listeners =
                new ArrayList<WeakReference<ConnectionListener>>();
        /**
         * Built on the thread that creates the fragment's tracker; timeout messages use what 0 and
         * carry the device id as obj.
         */
        private Handler handler = new Handler(this);

        public ConnectionTracker addListener(ConnectionListener listener){
            listeners.add(new WeakReference<ConnectionListener>(listener));
            return this;
        }

        public Connection getConnection(String deviceId) {
            return statuses.get(deviceId);
        }

        public void restore(Bundle savedState) {
            if (savedState != null) {
                // Statuses are stored under this class's canonical name; the class loader must be
                // set so the Connection parcelables can be read back.
                Bundle statusBundle = savedState.getBundle(getClass().getCanonicalName());

                if (statusBundle != null) {
                    statusBundle.setClassLoader(getClass().getClassLoader());

                    for (String deviceId : statusBundle.keySet()) {
                        Connection connection = statusBundle.getParcelable(deviceId);
                        // A CONNECTING status has no request or timeout on this tracker, so it is
                        // left out and the device is retried as one without status.
                        if (connection.status != Connection.Status.CONNECTING) {
                            statuses.put(deviceId, connection);
                        }
                    }
                }
            }
        }

        public void save(Bundle savedState) {
            Bundle statusBundle = new Bundle();

            // Only status and timestamp go into each parcel, and queued timeout messages are not
            // saved.
            for (Map.Entry<String, Connection> status : statuses.entrySet()) {
                statusBundle.putParcelable(status.getKey(), status.getValue());
            }
            savedState.putParcelable(getClass().getCanonicalName(), statusBundle);

        }

        public void setStatus(String deviceId, Connection.Status status) {
            updateConnection(deviceId, new Connection(status));
        }

        /**
         * Because Connection.equals compares only the status, a new connection with the same
         * status is dropped and the older timestamp stays. Entering CONNECTING sends the locate
         * request; any other status asks the handler to drop timeout messages queued for this
         * device id.
         */
        private void updateConnection(String deviceId, Connection connection) {
            Connection oldStatus = getConnection(deviceId);

            if (!connection.equals(oldStatus)) {
                statuses.put(deviceId, connection);

                if (connection.status == Connection.Status.CONNECTING) {
                    startConnecting(deviceId);
                } else {
                    handler.removeMessages(0, deviceId);
                }
                notifyListeners(deviceId, oldStatus, connection);
            }
        }

        private void notifyListeners(String deviceId, Connection oldStatus, Connection newStatus) {
            for (WeakReference<ConnectionListener> listenerRef : listeners) {
                ConnectionListener listener = listenerRef.get();

                if (listener != null) {
                    listener.onStatusChanged(deviceId, oldStatus, newStatus);
                }
            }
        }

        private void updateFromDate(String deviceId, Date lastPing) {
            // A CONNECTED device keeps its status. A ping within the last 60 minutes makes it
            // CONNECTED, timed at the ping. An older or missing ping sets UNCONNECTED only when
            // the device has no status yet. E.g. a ping 10 minutes old gives CONNECTED, while a
            // ping 2 hours old leaves an existing TIMED_OUT unchanged.
            Connection oldStatus = getConnection(deviceId);

            if (oldStatus != null && oldStatus.status == Connection.Status.CONNECTED) {
                return ;
            } else if (isRecent(lastPing, 60)) {
                updateConnection(deviceId, new Connection(Connection.Status.CONNECTED).withTimestamp(lastPing));
            } else if (oldStatus == null){
                setStatus(deviceId, Connection.Status.UNCONNECTED);
            }
        }

        public void retryConnecting(String deviceId) {
            Connection oldStatus = getConnection(deviceId);

            // Only UNCONNECTED devices are retried; TIMED_OUT, ERROR or an unknown device are left
            // as they are.
            if (oldStatus != null && oldStatus.status == Connection.Status.UNCONNECTED) {
                setStatus(deviceId, Connection.Status.CONNECTING);
            }
        }

        private void startConnecting(String deviceId) {
            RemoteCommands commands;

            // This phone's own device id uses the GCM client and any other device uses the account
            // client; send(this) routes the outcome to onSuccess or onFailure.
            if (DeviceInfo.getDeviceId().equals(deviceId)) {
                commands = CommandClientFactory.getGcmClient();
            } else {
                commands = CommandClientFactory.getAccountClient();
            }

            if (commands != null) {
                commands.locate(30000, 100, true)
                        .setCollapseKey(deviceId)
                        .setParameter("background", true)
                        .send(this);
            }
        }

        private boolean isRecent(Date date, int minutes) {
            // E.g. with minutes 60, a date 59 minutes ago is recent and one 61 minutes ago is not;
            // null is never recent.
            return date != null && date.after(new Date(System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * minutes));
        }

        /**
         * A sent request arms a 20000 ms timeout for the device, keyed by message.getDeviceSerial() as the
         * device id. If no other status cancels it first, the device becomes TIMED_OUT.
         */
        @Override
        public void onSuccess(com.velraria.client.model.PushMessage message) {
            Message msg = handler.obtainMessage(0, message.getDeviceSerial());
            handler.sendMessageDelayed(msg, 20000);
        }

        @Override
        public void onFailure(com.velraria.client.model.PushMessage message, Exception e) {
            // Stores an ERROR connection carrying the exception; a second error while the device
            // is already ERROR is not announced again, since equals compares status only.
            updateConnection(message.getDeviceSerial(),new Connection(e));
        }

        @Override
        public boolean handleMessage(Message message) {
            // A timeout that is still queued marks the device TIMED_OUT, which shows the alert
            // toast and vibrates; returning true tells the handler the message was handled.
            setStatus((String)message.obj, Connection.Status.TIMED_OUT);
            return true;
        }

        interface ConnectionListener {
            void onStatusChanged(String deviceId, Connection oldStatus, Connection newStatus);
        }
    }

    /**
     * Status of one device, the time it was set (or the ping time), and for ERROR the exception
     * behind it.
     */
    public static class Connection implements Parcelable {
        enum Status {CONNECTING, TIMED_OUT, CONNECTED, UNCONNECTED, ERROR}

        private Status status;
        private long timestamp;
        private Exception error;

        public Connection(Status status) {
            this.status = status;
            timestamp = System.currentTimeMillis();
        }

        public Connection(Exception error) {
            this(Status.ERROR);
            this.error = error;
        }

        /**
         * Replaces the creation time with the given date and returns this for chaining; the date
         * must not be null.
         */
        public Connection withTimestamp(Date timestamp) {
            this.timestamp = timestamp.getTime();
            return this;
        }

        /**
         * Reads the timestamp and then the status name, in the same order writeToParcel writes
         * them; the error is not part of the parcel.
         */
        private Connection(Parcel source) {
            timestamp = source.readLong();
            status = Status.valueOf(source.readString());
        }

        public long getAge() {
            return System.currentTimeMillis() - timestamp;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by status alone and also accepts a bare Status, which lets the tracker
            // skip updates that keep the same status.
            if (o instanceof Status) {
                return status == (Status)o;
            } else if (o instanceof Connection) {
                return status == ((Connection) o).status;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes only the status, matching equals.
            return status.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(timestamp);
            dest.writeString(status.toString());
        }

        public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
            @Override
            public Connection[] newArray(int size) {
                return new Connection[size];
            }

            @Override
            public Connection createFromParcel(Parcel source) {
                return new Connection(source);
            }
        };
    }
}
