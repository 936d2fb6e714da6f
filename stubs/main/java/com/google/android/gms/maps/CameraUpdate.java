// Stand-in for Google Play services maps (not served): a plain map that keeps what it is told,
// written from this project's callers, with only the members that they call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move to a given position.
 */
public class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
