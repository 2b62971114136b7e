/*
 * Shows one stored event as cards: a main card with the attachment preview or creation date, a
 * location card with a map and address, a sync row, and a card of extra key-value pairs.
 * bindCursor reads the event from a cursor and fills these views. It decodes image previews on a
 * background task and, when only a remote copy or thumbnail exists, listens on the event bus for
 * that attachment's download progress. Clicks on the image and on the send, Drive and map buttons
 * all go to one ClickHandler, which builds an Intent from the fields bindCursor stored. The
 * hosting screen forwards its lifecycle to the MapView through the createMap, resumeMap, pauseMap,
 * lowMemoryMap and destroyMap methods.
 */
package com.pelrezo.gotya.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelrezo.gotya.ErrorReporter;
import com.pelrezo.gotya.Intents;
import com.pelrezo.gotya.bus.DownloadProgressEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.providers.Bundle;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.providers.CursorEventData;
import com.pelrezo.gotya.providers.EventDetails;
import com.pelrezo.gotya.utils.ErrorMessages;
import com.pelrezo.gotya.utils.ImageFader;
import com.pelrezo.gotya.utils.LocationUtils;
import com.pelrezo.gotya.utils.ToastUtils;
import com.pelrezo.gotyalite.R;

import java.lang.ref.WeakReference;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class EventView extends LinearLayout {

    private ClickHandler clickHandler = new ClickHandler(this);

    static class ClickHandler implements View.OnClickListener {
        /**
         * A weak reference, so the listener does not by itself keep the view alive; once the view
         * is collected, a click does nothing.
         */
        private WeakReference<EventView> eventViewRef;
        public ClickHandler(EventView eventView) {
            eventViewRef = new WeakReference<EventView>(eventView);
        }

        @Override
        public void onClick(View v) {
            EventView eventView = eventViewRef.get();
            if (eventView != null) {
                Context context = eventView.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Picks the Intent from the clicked view's id; ids not listed return without
                // starting anything.
                switch (v.getId()) {
                    case R.id.button_send:
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType(eventView.mimeType);
                        // The attachment is addressed by event id under the attachments content
                        // URI and typed with the stored mime type.
                        intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Contract.Attachments.CONTENT_URI, eventView.eventId));
                        break;
                    case R.id.button_drive:
                        intent.setData(Uri.parse("https://drive.google.com/file/d/" + eventView.driveFileId));
                        break;
                    case R.id.button_map:
                        intent.setData(Uri.parse(LocationUtils.buildMapsUrl(eventView.latitude, eventView.longitude)));
                        break;
                    case R.id.image:
                        // If the attachment bytes are already local, they open with the app's own
                        // view action. Otherwise the first tap starts a download and shows an
                        // indeterminate wheel, and further taps while the wheel shows do nothing;
                        // no activity is started in either case.
                        if (eventView.fileData != null) {
                            intent.setAction("gotya.android.intent.action.VIEW");
                            intent.setDataAndType(ContentUris.withAppendedId(Contract.Attachments.CONTENT_URI, eventView.eventId),
                                    eventView.mimeType);
                        } else {
                            if (!eventView.progressWheel.getWheelVisibility()) {
                                eventView.progressWheel.setWheelVisibility(true);
                                eventView.progressWheel.setIndeterminate(true);
                                Intents.downloadAttachment(context, eventView.eventId);
                            }
                            return;
                        }
                        break;
                    default:
                        return;
                }
                // A missing handler app is reported through ErrorReporter instead of crashing the
                // click.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }
    }

    /**
     * mimeType, fileData, driveFileId, latitude, longitude and eventId are set by bindCursor for
     * ClickHandler to read; fileData is null when only a thumbnail or remote copy exists.
     */
    private String mimeType;
    private byte[] fileData;
    private String driveFileId;
    private ProgressWheel progressWheel;
    private double latitude;
    private double longitude;
    private int eventId;
    private TitledLinearLayout accuracyLayout;
    private TitledLinearLayout dateLayout;
    private TitledLinearLayout syncLayout;
    private TitledLinearLayout locationDateLayout;
    private ImageView imageView;
    private CardLinearLayout extraCard;
    private CardLinearLayout mainCard;
    private CardLinearLayout locationCard;
    private com.google.android.gms.maps.MapView mapView;
    private TitledLinearLayout imageContainer;
    private TitledLinearLayout mapContainer;
    /**
     * The latest preview decode, cancelled at the next bind so an older image cannot land on a
     * newer event.
     */
    private AsyncTask<Void, Void, Bitmap> bitmapTask;
    /**
     * Set once restoreMap gets a saved state; setupMap then leaves the camera where it was.
     */
    private boolean mapRestored;
    private View sendButton;
    /**
     * Tracks bus registration so register and unregister calls stay paired, however often
     * bindCursor and detach call them.
     */
    private boolean busRegistered;

    public EventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.view_event, this, true);
        imageView = (ImageView) root.findViewById(R.id.image);
        dateLayout = (TitledLinearLayout) root.findViewById(R.id.event_date);
        locationDateLayout = (TitledLinearLayout) root.findViewById(R.id.location_date);
        accuracyLayout = (TitledLinearLayout) root.findViewById(R.id.location_accuracy);
        mainCard = (CardLinearLayout) root.findViewById(R.id.card_main);
        locationCard = (CardLinearLayout) root.findViewById(R.id.card_location);
        extraCard = (CardLinearLayout) root.findViewById(R.id.card_extra);
        progressWheel = (ProgressWheel) root.findViewById(R.id.progresswheel);
        syncLayout = (TitledLinearLayout) root.findViewById(R.id.event_sync);
        // The wheel starts hidden; bindCursor shows the progress view only for attachments that
        // are not stored locally.
        progressWheel.setVisibility(INVISIBLE);
        progressWheel.setWheelVisibility(false);
        // Initialised here so that CameraUpdateFactory and the map model classes can be used later
        // in setupMap.
        MapsInitializer.initialize(getContext());
        mapView = (com.google.android.gms.maps.MapView) root.findViewById(R.id.mapview);
        imageContainer = (TitledLinearLayout) root.findViewById(R.id.container_image);
        mapContainer = (TitledLinearLayout)  findViewById(R.id.container_map);
        imageView.setOnClickListener(clickHandler);
        root.findViewById(R.id.button_map).setOnClickListener(clickHandler);
        sendButton = root.findViewById(R.id.button_send);
        sendButton.setOnClickListener(clickHandler);
        root.findViewById(R.id.button_drive).setOnClickListener(clickHandler);
    }

    public EventView(Context context) {
        this(context, null);
    }

    public EventView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Decodes attachment or thumbnail bytes into a Bitmap off the UI thread and hands the result
     * to setBitmap on the UI thread.
     */
    private class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private byte[] data;

        BitmapLoadTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap decodeBitmap(Void... params) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // cancel(false) does not stop decoding, so a bitmap decoded for a cancelled task is
            // recycled here; AsyncTask also skips onPostExecute for cancelled tasks.
            if (isCancelled() && bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap result) {
            // Null when decoding failed or was cancelled; the previous image then stays.
            if (result != null) {
                setBitmap(result);
            }
            // Drops the byte array so the finished task no longer holds it.
            data = null;
        }

    }

    @SuppressLint("DefaultLocale")
    public void bindCursor(Cursor cursor) {
        EventDetails details = new CursorEventData(cursor);
        eventId = details.getId();
        Bundle extra = details.getBundle();
        mainCard.setTitle(details.getType().toHumanString());

        // Cancels a decode started for the previously bound event before this event starts its
        // own.
        if (bitmapTask != null) {
            bitmapTask.cancel(false);
        }

        if ((details.getAttachment() == null) && (details.getDriveAttachmentId() == null)
                && (details.getThumbnail() == null)) {
            // no attachment
            imageContainer.setVisibility(GONE);
            dateLayout.setVisibility(VISIBLE);
            dateLayout.setText(details.getCreated().toLocaleString());
            progressWheel.setVisibility(INVISIBLE);
        } else {
            fileData = details.getAttachment();
            mimeType = details.getMimeType();
            // With no local bytes (only a thumbnail or Drive copy), the view listens for download
            // progress and shows the progress view with its wheel hidden until a tap starts the
            // download. It also hides send, which needs the stored attachment.
            if (fileData == null) {
                registerBus();
                progressWheel.setVisibility(VISIBLE);
                progressWheel.setWheelVisibility(false);
                progressWheel.setText("");
                sendButton.setVisibility(GONE);
            } else {
                unregisterBus();
                progressWheel.setVisibility(INVISIBLE);
                sendButton.setVisibility(VISIBLE);
            }
            // mimeType must be non-null whenever any attachment field is present. Images decode
            // the full attachment when it is stored and the thumbnail otherwise; audio and every
            // other type get a fixed icon.
            if (mimeType.startsWith("audio")) {
                imageView.setImageResource(R.drawable.ic_mime_audio);
            } else if (mimeType.startsWith("image")) {
                byte[] decodeBuffer = details.getAttachment();
                if (decodeBuffer == null) {
                    decodeBuffer = details.getThumbnail();
                }
                if (decodeBuffer != null) {
                    bitmapTask = new BitmapLoadTask(decodeBuffer).execute();
                }
            } else {
                imageView.setImageResource(R.drawable.ic_content_attachment);
            }
            // With an attachment, the creation date is shown in the image container instead of the
            // separate date row.
            imageContainer.setVisibility(VISIBLE);
            imageContainer.setText(details.getCreated().toLocaleString());
            dateLayout.setVisibility(GONE);
        }

        if (details.hasLocation()) {
            latitude = details.getLatitude();
            longitude = details.getLongitude();
            // Without a resolved address, the raw coordinates are formatted instead.
            if (details.getAddress() == null) {
                mapContainer.setText(LocationUtils.formatCoordinates(
                        latitude, longitude));
            } else {
                mapContainer.setText(details.getAddress());
            }
            locationDateLayout.setText(details.getLocationDate().toLocaleString());
            // Accuracy is printed with a " m." suffix and, in setupMap, also sets the circle
            // radius.
            accuracyLayout.setText(details.getAccuracy() + " m.");
            locationCard.setVisibility(VISIBLE);
            setupMap(details);
        } else {
            locationCard.setVisibility(GONE);
        }

        driveFileId = details.getDriveAttachmentId();
        if (driveFileId != null) {
            syncLayout.setVisibility(VISIBLE);
            syncLayout.setText(details.getAccount());
        } else {
            syncLayout.setVisibility(GONE);
        }

        // CardLinearLayout clears only its content here, so the card title stays while the old
        // extra rows go.
        extraCard.removeAllViews();
        if (extra != null) {
            boolean visible = false;
            for (String key : extra.keySet()) {
                // Concatenating with an empty string turns a null value into the text null instead
                // of failing.
                String value = extra.get(key) + "";
                TitledLinearLayout ll = new TitledLinearLayout(getContext());
                ll.setTitle(key.toUpperCase());
                // Values longer than 256 characters are shown at half the row's current text size,
                // set in pixels.
                if (value.length() > 256) {
                    ll.setTextSize(TypedValue.COMPLEX_UNIT_PX, ll.getTextSize() / 2);
                }
                ll.setText(value);
                extraCard.addView(ll);
                visible = true;
            }
            // Shown only when the bundle has at least one key; an empty bundle hides the card just
            // like a null one.
            extraCard.setVisibility(visible ? VISIBLE : GONE);
        } else {
            extraCard.setVisibility(GONE);
        }
    }

    private synchronized void registerBus() {
        if (!busRegistered) {
            EventBus.getInstance().register(this);
            busRegistered = true;
        }
    }

    private synchronized void unregisterBus() {
        if (busRegistered) {
            EventBus.getInstance().unregister(this);
            busRegistered = false;
        }
    }

    @Subscribe
    public void busMessage(DownloadProgressEvent event) {
        // The bus can carry progress for other events, so only this view's event id is handled.
        if (event.eventId == eventId) {
            // A failed download shows its error as a toast and hides the wheel again, so the next
            // tap on the image starts the download anew.
            if (event.isFailed()) {
                ToastUtils.showErrorToast(getContext(), ErrorMessages.getErrorMessage(event.getError()));
                progressWheel.setWheelVisibility(false);
                progressWheel.setText("");
            } else {
                progressWheel.setProgress(event.getProgress());
                if (event.isComplete()) {
                    progressWheel.setWheelVisibility(false);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops progress delivery to a view that is no longer in a window.
        unregisterBus();
    }


    private void setupMap(EventDetails details) {
        if (mapView != null) {
            GoogleMap map = mapView.getMap();
            // getMap() can return null when no map can be shown; the map view is then hidden
            // instead.
            if (map == null) {
                mapView.setVisibility(GONE);
            } else {
                LatLng latLng = new LatLng(details.getLatitude(), details.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).draggable(
                        false);
                // The circle is drawn around the marker, with the fix accuracy as its radius in
                // metres.
                CircleOptions circleOptions = new CircleOptions().center(latLng).fillColor(0x8033B5E5)
                        .strokeColor(0).radius(details.getAccuracy());
                // A bound event again (the cursor reloaded) replaces the previous marker and circle.
                map.clear();
                map.addMarker(markerOptions);
                map.addCircle(circleOptions);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Zooms to level 8 around the point only on a fresh map; a restored map keeps its
                // saved camera.
                if (!mapRestored) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
                }
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        new ImageFader(500).setImageWithFade(bitmap, imageView);
    }

    /**
     * These forwarders do nothing when the inflated layout holds no map view.
     */
    public void resumeMap() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void pauseMap() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void destroyMap() {
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    public void createMap(android.os.Bundle savedInstanceState) {
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    public void lowMemoryMap() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void restoreMap(android.os.Bundle savedInstanceState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(savedInstanceState);
        }
        // Any non-null saved state marks the map as restored, so later setupMap calls skip the
        // initial camera move.
        if (savedInstanceState != null) {
            mapRestored = true;
        }
    }

    @Override
    public String toString() {
        // Plain-text form of the visible event, built by walking the view tree.
        return appendText(this, new StringBuilder()).toString();
    }

    /**
     * Walks the view tree depth-first. A visible card adds a blank line, a titled row adds a
     * newline, and each visible TextView with text adds that text and a newline. Hidden groups are
     * skipped with all their children. Views that are neither the imported TextView class nor a
     * ViewGroup, such as the image, add nothing.
     */
    private StringBuilder appendText(ViewGroup parent, StringBuilder builder) {
        if (parent.getVisibility() == VISIBLE) {
            if (parent instanceof CardLinearLayout) {
                builder.append("\n\n");
            }
            if (parent instanceof TitledLinearLayout) {
                builder.append("\n");
            }
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getVisibility() == VISIBLE) {
                    if (child instanceof TextView) {
                        CharSequence txt = ((TextView) child).getText();
                        if (!TextUtils.isEmpty(txt)) {
                            builder.append(txt);
                            builder.append("\n");
                        }
                    } else if (child instanceof ViewGroup) {
                        appendText((ViewGroup) child, builder);
                    }
                }
            }
        }
        return builder;
    }

}
