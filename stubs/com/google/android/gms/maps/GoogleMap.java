// Stand-in for Google Play services maps (not served): keeps markers and the camera in memory, applies camera updates at once and hands taps on pins and info windows to the listeners.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    // The pin's box in px, anchored at the marker's position by its bottom center.
    private static final int PIN_WIDTH = 40;
    private static final int PIN_HEIGHT = 40;

    private final MapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    // Markers ask through this, so they reach whichever adapter is set when their window opens.
    private final InfoWindowAdapter infoWindows = new InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, infoWindows);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    /**
     * No tiles are drawn, so the type changes nothing.
     */
    public void setMapType(int type) {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Bounds updates need the view laid out: they throw IllegalStateException while it has no size.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target;
        float zoom = update.zoom;
        if (update.bounds != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0. Layout has not yet occurred for the map view.");
            }
            // Center on the bounds and take the largest zoom at which they fit inside the padding.
            double left = Projection.worldX(update.bounds.southwest.longitude);
            double right = Projection.worldX(update.bounds.northeast.longitude);
            double top = Projection.worldY(update.bounds.northeast.latitude);
            double bottom = Projection.worldY(update.bounds.southwest.latitude);
            target = Projection.fromWorld((left + right) / 2, (top + bottom) / 2);
            double scale = Math.min((view.getWidth() - 2 * update.padding) / (right - left),
                    (view.getHeight() - 2 * update.padding) / (bottom - top));
            zoom = (float) (Math.log(scale) / Math.log(2));
        }
        camera = new CameraPosition(target != null ? target : camera.target,
                Float.isNaN(zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    /**
     * An open info window sits centered above its pin, as large as its view measures. A tap inside
     * it goes to the info window listener, else a tap on a pin to the marker listener; the topmost
     * marker wins.
     */
    void onTap(Point point) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isInfoWindowShown()) {
                continue;
            }
            View window = infoWindows.getInfoWindow(marker);
            if (window == null) {
                window = infoWindows.getInfoContents(marker);
            }
            if (window != null) {
                window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                Point pin = projection.toScreenLocation(marker.getPosition());
                int bottom = pin.y - PIN_HEIGHT;
                if (Math.abs(point.x - pin.x) <= window.getMeasuredWidth() / 2
                        && point.y < bottom && point.y >= bottom - window.getMeasuredHeight()) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                    return;
                }
            }
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point pin = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(point.x - pin.x) <= PIN_WIDTH / 2 && point.y <= pin.y && point.y >= pin.y - PIN_HEIGHT) {
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }
}
