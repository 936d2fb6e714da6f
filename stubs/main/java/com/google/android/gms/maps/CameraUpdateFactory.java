// Stand-in for Google Play services maps (not served): a plain map that keeps what it is told,
// written from this project's callers, with only the members that they call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}
}
