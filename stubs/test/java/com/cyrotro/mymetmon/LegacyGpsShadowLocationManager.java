// Stand-in for the host's GPS status: Robolectric's LocationManager shadow refuses GpsStatus
// listeners on SDK 35 whatever the targetSdk, while a real device with targetSdk 19 accepts them.
package com.cyrotro.mymetmon;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LegacyGpsShadowLocationManager extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> gps = new LinkedHashSet<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gps.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gps.remove(listener);
	}

	/**
	 * No satellites are modelled: callers get the status object they passed in.
	 */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return status;
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<GpsStatus.Listener>(gps);
	}

	/**
	 * Sends a GpsStatus event (GPS_EVENT_STARTED, GPS_EVENT_FIRST_FIX, ...) to every listener.
	 */
	public void sendGpsStatusEvent(int event) {
		for (GpsStatus.Listener l : getGpsStatusListeners()) {
			l.onGpsStatusChanged(event);
		}
	}
}
