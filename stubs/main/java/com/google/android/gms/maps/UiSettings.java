// Stand-in for Google Play services maps (not served): a plain map that keeps what it is told,
// written from this project's callers, with only the members that they call.
package com.google.android.gms.maps;

/**
 * The map's control and gesture flags.
 */
public class UiSettings {
	public boolean zoomControls, gestures = true, compass, myLocationButton = true;

	public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
	public void setAllGesturesEnabled(boolean enabled) { gestures = enabled; }
	public void setCompassEnabled(boolean enabled) { compass = enabled; }
	public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
