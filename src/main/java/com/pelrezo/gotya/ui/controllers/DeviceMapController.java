/*
 * Loads the newest trail location of one selected device through a CursorLoader and draws it on a
 * Google map as a marker with a translucent accuracy circle. onCreateLoader records the device and
 * builds the query, and onLoadFinished hands each cursor to showDevice. On the first row
 * showDevice creates the marker and circle; on later rows it animates them to the new spot. It
 * then reports to the MapCallback and positions the camera. Shared flags record whether the info
 * window is open and whether the user has touched the map. Marker taps toggle that window, and
 * clear wipes the flags together with the map overlays.
 */
package com.pelrezo.gotya.ui.controllers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.providers.CursorEventData;
import com.pelrezo.gotya.providers.EventDetails;
import com.pelrezo.gotya.ui.ItemOpenListener;
import com.pelrezo.gotya.utils.LatLngInterpolator;
import com.pelrezo.gotya.utils.LocationUtils;
import com.pelrezo.gotya.view.MapView;
import com.pelrezo.gotyalite.R;

import java.text.DateFormat;
import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

public class DeviceMapController implements LoaderManager.LoaderCallbacks<Cursor>, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener {
	
	private ItemOpenListener listener;
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		showDevice(loader, data);
	}
	
	public static interface MapCallback {
		void onDeviceLocated(Marker marker, String address, Date date);
		void onNoDevice();
	}

	/**
	 * These are the columns asked of the trail provider; showDevice reads only the first row of
	 * the result.
	 */
	private final String[] projection = { 
			"_id", 
			"latitude",
			"longitude",
			"accuracy",
			"address",
			"gps_time", 
			"date_added",
			"bundle",
			"thumbnail"
			};


	private Context context;
	private MapView mapView;
	/**
	 * Used by the LatLng evaluator to tween marker and circle between their old and new positions.
	 */
	private LatLngInterpolator interpolator = new LatLngInterpolator.LinearInterpolator();
	private Marker marker;
	private Circle circle;
	/**
	 * Holds the row id currently drawn, or -1 when nothing is shown; it is checked together with
	 * position and radius to skip redundant redraws.
	 */
	private long lastId = -1;
	private MapCallback callback;
	private InfoWindowAdapter infoAdapter;
	private String selectedDevice;
	private boolean infoWindowShown;
	/**
	 * Set on any touch of the map; once it is true, showDevice only pans and keeps the user's
	 * zoom.
	 */
	private boolean userTouched;
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			userTouched = true;
			// Returning false leaves the touch unconsumed, so the map still receives its gestures.
			return false;
		}
	};
	
	
	public DeviceMapController(Context context, MapView mapView, MapCallback callback) {
		this.infoAdapter = new InfoWindowAdapter(context);
		this.context = context;
		this.mapView = mapView;
		this.mapView.setOnTouchListener(touchListener);
		this.callback = callback;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// args must carry a non-null "device" string.
		String device = args.getString("device");
		// Switching to another device clears userTouched, so the new device is auto-zoomed again.
		if (!device.equals(selectedDevice)) {
			userTouched = false;
		}
		
		selectedDevice = device;
		
		// Keeps rows with a positive GPS time that belong to the selected device and to the
		// current Drive account or to no account. Rows are sorted newest GPS time first, with _id
		// breaking ties, so the first row is the latest fix.
		CursorLoader loader = new CursorLoader(context,
				Contract.Trail.CONTENT_URI,
				projection,
				"gps_time > 0 AND (account is null OR account = ?) AND device= ?",
				new String[]{
						AppPreferences.getGdriveAccountName(),
						device
				},
				"gps_time DESC, _id DESC");
		// Delivers at most one reload every 2000 ms however often the data changes.
		loader.setUpdateThrottle(2000);
		
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Does nothing when the map is not ready, leaving all state as it was.
	 */
	public void clear() {
		com.google.android.gms.maps.GoogleMap map = mapView.getMap();
		if (map != null) {
			map.clear();
			marker = null;
			circle = null;
			infoWindowShown = false;
			lastId = -1;
			userTouched = false;
			
		}
	}

	/**
	 * Show device location on map
	 * @param loader
	 * @param cursor
	 */
	public void showDevice(Loader<Cursor> loader, Cursor cursor) {
		com.google.android.gms.maps.GoogleMap map = mapView.getMap();
		// With no map yet the cursor is ignored.
		if (map == null) return;
		
		if (cursor.moveToFirst()) {
			// A null marker means this is the first fix since construction or clear, so the
			// adapter and click listener are installed just once.
			if (marker == null) {
				
				map.setInfoWindowAdapter(infoAdapter);
				map.setOnMarkerClickListener(this);
				map.getUiSettings().setZoomControlsEnabled(false);
			}
			
			EventDetails event = new CursorEventData(cursor);
			final long id = event.getId();
			int accuracy = event.getAccuracy();
			double latitude = event.getLatitude();
			double longitude = event.getLongitude();
			LatLng position = new LatLng(latitude, longitude);
			
			// if already showing it
			if (id == lastId && LocationUtils.isSameLocation(position, marker.getPosition()) && accuracy == Math.round(circle.getRadius())) {
				return;
			}

			lastId = id;

			Date created = event.getCreated();
			
			String address = event.getAddress();
			if (address == null) {
				address = LocationUtils.formatCoordinates(latitude, longitude);
			}
			
			// The listener captures this row's id and is replaced on every redraw, so tapping the
			// window opens the latest row.
			map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (listener != null) {
						listener.openItem(id);
					}
				}
			});
			
			infoAdapter.bindDevice(event);

			if (marker == null) {
				MarkerOptions markerOptions = new MarkerOptions().position(position);
				// Half-transparent fill (alpha 0x80) with a zero stroke color, sized to the
				// accuracy in meters.
				CircleOptions circleOptions = new CircleOptions().center(position).fillColor(0x8033B5E5).strokeColor(0).radius(accuracy);
				marker = map.addMarker(markerOptions);
				circle = map.addCircle(circleOptions);
			} else {
				// The radius changes at once while the center slides over during the animation.
				circle.setRadius(accuracy);
				// animate marker movement only
				animateMarkerAndCircle(marker, circle, position);
			}
			
			if (callback != null) {
				callback.onDeviceLocated(marker, address, created);
			}
			
			// Re-showing an open window makes it pick up the contents just bound.
			if (infoWindowShown) {
				marker.showInfoWindow();
			}
			
			// keep the user's zoom once the map was touched
			if (userTouched) {
				moveCamera(map, position);
			} else {
				zoomToRadius(map, position, accuracy);
			}
		} else {
			// no locations
			map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(2.0F));
			// Clearing after the zoom-out resets lastId and the flags, so the next fix is drawn as
			// a fresh one.
			clear();
			
			if (callback != null) {
				callback.onNoDevice();
			}
		}
	}
	
	private void moveCamera(com.google.android.gms.maps.GoogleMap map, LatLng position) {
		com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(position);
		map.moveCamera(update);
	}

	/**
	 * Accuracy below 100 m counts as 100. The half-span is 8×, 4× or 2× that distance below 500 m,
	 * below 2500 m and above. For example, accuracy 50 gives 800 m, about 0.0073° on each side,
	 * and accuracy 1000 gives 4000 m, about 0.036°. Longitude uses the same meters per degree as
	 * latitude.
	 */
	private void zoomToRadius(com.google.android.gms.maps.GoogleMap map, LatLng position, int accuracy) {
		int dist = 100;
		if (accuracy >= 100) {
			dist = accuracy;
		} 
		
		final double latHalfSpan; 
		if (dist < 500) {
			latHalfSpan = dist * 8;
		} else if (dist < 2500) {
			latHalfSpan = dist * 4;
		} else {
			latHalfSpan = dist * 2;
		}
		
		final double lonHalfSpan = latHalfSpan;

		final double metersPerLatDegree = 110000.0d; //110km
		final double metersPerLonDegree = 110000.0d;
		
		LatLngBounds bounds = LatLngBounds.builder()
		.include(position)
		.include(new LatLng(position.latitude - latHalfSpan/metersPerLatDegree, position.longitude - lonHalfSpan/metersPerLonDegree))
		.include(new LatLng(position.latitude + latHalfSpan/metersPerLatDegree, position.longitude + lonHalfSpan/metersPerLonDegree))
		.build();
		
		// newLatLngBounds with padding throws IllegalStateException before the map has been laid
		// out; the fallback centers on the fix at zoom 8.
		try {
			com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 0);
			map.moveCamera(update);
		} catch (IllegalStateException e) {
			map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, 8.0F));
		}
	}
	
	/**
	 * Marker and circle share one evaluator and a 2000 ms duration, so they move together. The
	 * properties are reached by the names "position" and "center".
	 */
	private void animateMarkerAndCircle(final Marker marker, final Circle circle, LatLng position) {
		final com.nineoldandroids.animation.TypeEvaluator<LatLng> latLngEvaluator = new com.nineoldandroids.animation.TypeEvaluator<LatLng>() {
			
			@Override
			public LatLng evaluate(float fraction, LatLng start, LatLng end) {
				return interpolator.interpolate(fraction, start, end);
			}
		};
		
		final com.nineoldandroids.util.Property<Marker, LatLng> markerprop = com.nineoldandroids.util.Property.of(Marker.class, LatLng.class, "position");
		final com.nineoldandroids.util.Property<Circle, LatLng> circleprop = com.nineoldandroids.util.Property.of(Circle.class, LatLng.class, "center");
		
		// Given a single value, ofObject animates from the current property value to the new
		// position.
		ObjectAnimator markerAnimator = ObjectAnimator.ofObject(marker, markerprop, latLngEvaluator, position);
		markerAnimator.setDuration(2000).start();
		ObjectAnimator circleAnimator = ObjectAnimator.ofObject(circle, circleprop, latLngEvaluator, position);
		circleAnimator.setDuration(2000).start();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker != null) {
			com.google.android.gms.maps.CameraUpdate update;
			if (infoWindowShown) {
				marker.hideInfoWindow();
				this.infoWindowShown = false;
				update = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(marker.getPosition());
			} else {
				// On an 800 px tall map the offset is 200 px, so the camera centers 200 px above
				// the marker and leaves room for the window above it.
				int offset = mapView.getHeight() / 4;
				
				// move the camera up by a quarter of the map height
				com.google.android.gms.maps.Projection projection = mapView.getMap().getProjection();
				Point markerPoint = projection.toScreenLocation(marker.getPosition());
				LatLng selectedPosition = projection.fromScreenLocation(new Point(markerPoint.x, markerPoint.y - offset));
				
				marker.showInfoWindow();
				this.infoWindowShown = true;
				update = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(selectedPosition);
			}

			mapView.getMap().animateCamera(update, 500, null);
			// Returning true consumes the tap, so the map's default centering and window display
			// do not run.
			return true;
		}
		
		return false;
	}
	
	public void setListener(ItemOpenListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Dismiss info window
	 * @return true if was showing
	 */
	public boolean dismissInfoWindow() {
		if (this.infoWindowShown) {
			// Reuses the hide branch of onMarkerClick, which also recenters the camera on the
			// marker.
			onMarkerClick(marker);
			return true;
		}
		
		return false;
	}
	
	/**
	 * One inflated view serves every marker; bindDevice refills it before each display.
	 */
	static class InfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

		private View infoView;
		private ListView list;
		private ImageView icon;
		private InfoRowAdapter rows;

		public InfoWindowAdapter(Context context) {
			this.infoView = LayoutInflater.inflate(context, R.layout.view_infowindow);
			this.list = (ListView) infoView.findViewById(R.id.list);
			this.icon = (ImageView) infoView.findViewById(R.id.icon);
			this.rows = new InfoRowAdapter(context);
			list.setAdapter(rows);
		}
		
		public void bindDevice(EventDetails event) {
			// Clearing first drops rows left over from the previous device's extras.
			rows.clear();

			final String address = event.getAddress();
			final Date date = event.getLocationDate();
			final byte[] image = event.getThumbnail();

			// The icon stays hidden unless thumbnail bytes are present.
			icon.setVisibility(View.GONE);
			if (image != null) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
			}

			rows.addRow(R.drawable.ic_device_time, DateFormat.getDateTimeInstance().format(date));
			if (!TextUtils.isEmpty(address)) {
				rows.addRow(R.drawable.ic_device_place, address);
			}

			bindExtras(event.getBundle());

			rows.notifyDataSetChanged();
		}

		@Override
		public View getInfoContents(Marker marker) {
			return infoView;
		}

		/**
		 * Returning null here makes the map wrap getInfoContents in its default window frame.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		private void bindExtras(com.pelrezo.gotya.providers.Bundle bundle) {
			// A missing key yields null, and addRow then skips that row.
			String operator = bundle.get("OPERATOR");
			String battery = bundle.get("BATTERY");
			String wifi = bundle.get("WIFI");
			String publicIp = bundle.get("IP");

			if (battery != null) {
				battery += "%";
			}

			rows.addRow(R.drawable.ic_device_battery, battery);
			// With an operator, the IP is appended as "operator / ip" on the network row; without
			// one, the IP gets its own row with the IP icon.
			if (!TextUtils.isEmpty(operator)) {
				if (!TextUtils.isEmpty(publicIp)) {
					operator += " / " + publicIp;
				}

				rows.addRow(R.drawable.ic_device_network, operator);
			} else {
				rows.addRow(R.drawable.ic_device_ip, publicIp);
			}

			rows.addRow(R.drawable.ic_device_wifi, wifi);
		}

		/**
		 * Rows are keyed by icon resource, so each icon appears at most once.
		 */
		private static class InfoRowAdapter extends ArrayAdapter<InfoRow> {
			private Context context;

			InfoRowAdapter(Context context) {
				super(context, 0);
				this.context = context;
			}

			void addRow(int iconRes, String text) {
				// Rows without an icon or text are dropped.
				if (iconRes == 0 || text == null) return;
				InfoRow e = new InfoRow(iconRes, text);
				// getPosition relies on InfoRow.equals, which compares icons only, so a repeated
				// icon updates the existing row's text instead of adding a new row.
				int position = getPosition(e);
				if (position >= 0) {
					InfoRow row = getItem(position);
					row.text = text;
				} else {
					add(e);
				}
			}

			@Override
			public long getItemId(int position) {
				// The icon resource doubles as a stable id, since icons are unique within the
				// adapter.
				return getItem(position).iconRes;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (position >= getCount()) {
					return convertView;
				}

				InfoRow e = getItem(position);

				View v = convertView;

				// A TextView is built only when no recycled view is passed in. Each view then gets
				// a stripe color (clear on even rows, a faint gray at alpha 0x20 on odd rows), its
				// icon and its text.
				if (v == null) {
					v = new TextView(context);
					((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					((TextView) v).setTextColor(Color.BLACK);
					((TextView) v).setGravity(Gravity.CENTER_VERTICAL);
				}

				((TextView) v).setBackgroundColor((position & 1) == 0 ? 0 : 0x20C0C0C0);
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(e.iconRes, 0, 0, 0);
				((TextView) v).setText(e.text);
				return v;
			}
		}

	}
	
	/**
	 * Two rows count as equal when their icon resources match; the text is ignored.
	 */
	static class InfoRow {
		private Integer iconRes;
		private String text;
		
		public InfoRow(Integer iconRes, String text) {
			this.iconRes = iconRes;
			this.text = text;
		}
		
		@Override
		public boolean equals(Object o) {
			InfoRow other = (InfoRow) o;
			return other.iconRes == iconRes;
		}
		
		@Override
		public int hashCode() {
			// Hashes by the icon value to agree with equals.
			return iconRes;
		}
	}


}
