// Stand-in for Google Play services maps (not served): a plain map that keeps what it is told,
// written from this project's callers, with only the members that they call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its map type, settings, camera and markers. Camera moves apply at once and tell the
 * camera-change listener; performInfoWindowClick stands for a tap on a marker's info window.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0);
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId;
	private OnCameraChangeListener cameraListener;
	private OnInfoWindowClickListener infoWindowListener;

	public void setMapType(int type) { mapType = type; }
	public int getMapType() { return mapType; }
	public UiSettings getUiSettings() { return uiSettings; }
	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
	public CameraPosition getCameraPosition() { return camera; }
	public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowListener = listener; }

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void stopAnimation() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker("m" + nextMarkerId++, options);
		markers.add(m);
		return m;
	}

	public void clear() {
		markers.clear();
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void performInfoWindowClick(Marker marker) {
		if (infoWindowListener != null) {
			infoWindowListener.onInfoWindowClick(marker);
		}
	}
}
