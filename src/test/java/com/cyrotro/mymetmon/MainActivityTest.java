package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.cyrotro.mymetmon.ble.BLEScannerService;
import com.cyrotro.mymetmon.sensors.GPSGatherService;
import com.cyrotro.mymetmon.sensors.SensorGatherService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsPagesMenuAndRunsTheServices() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Compass", pager.getAdapter().getPageTitle(0));
		assertEquals("Map", pager.getAdapter().getPageTitle(1));
		assertEquals("Logbook", pager.getAdapter().getPageTitle(2));
		assertNotNull(main.findViewById(R.id.compassView));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_log));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_settings));
		assertEquals(app.getString(R.string.mymet_waiting), text(main, R.id.textDeviceStatus));

		runStartedServices();
		assertTrue(services.get(BLEScannerService.class) != null);
		assertTrue(services.get(SensorGatherService.class) != null);
		assertTrue(services.get(GPSGatherService.class) != null);
		assertEquals(1, shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
	}
}
