// Stand-in for Google Play services maps (not served): a plain map that keeps what it is told,
// written from this project's callers, with only the members that they call.
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}

	public static class Builder {
		private LatLng target;
		private float zoom, bearing;

		public Builder target(LatLng target) { this.target = target; return this; }
		public Builder zoom(float zoom) { this.zoom = zoom; return this; }
		public Builder bearing(float bearing) { this.bearing = bearing; return this; }

		public CameraPosition build() {
			return new CameraPosition(target, zoom, bearing);
		}
	}
}
