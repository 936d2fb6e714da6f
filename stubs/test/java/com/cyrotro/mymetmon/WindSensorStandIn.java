// Stand-in for the handheld wind sensor: builds the 62-byte advertisement that
// BLEScannerService.processBLERecord decodes and hands it, with an RSSI, to the LE scan
// callbacks registered with Robolectric's Bluetooth adapter.
package com.cyrotro.mymetmon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class WindSensorStandIn {
	private final BluetoothDevice device;
	private final String name;

	public WindSensorStandIn(String name, String address) {
		this.name = name;
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
	}

	/**
	 * Wind speed in tenths big-endian; temperatures in tenths, a negative one as its value plus
	 * 32767 (bit 0x40 of the high byte set); battery level in tenths.
	 */
	public byte[] record(float windSpeed, float temperatureF, float windChillF, float battery) {
		byte[] r = new byte[Defs.MyMET_PACKET_SIZE];
		r[0] = 2;
		r[1] = Defs.ADV_DATA_FLAG;
		r[2] = 4;
		r[3] = 17;
		r[4] = 0x09;
		byte[] n = name.getBytes();
		System.arraycopy(n, 0, r, 5, Math.min(16, n.length));
		put(r, 21, Math.round(windSpeed * 10));
		put(r, 23, signed(temperatureF));
		put(r, 25, signed(windChillF));
		put(r, 27, Math.round(battery * 10));
		return r;
	}

	private static int signed(float value) {
		int tenths = Math.round(value * 10);
		return tenths < 0 ? tenths + 32767 : tenths;
	}

	private static void put(byte[] r, int at, int value) {
		r[at] = (byte) (value >> 8);
		r[at + 1] = (byte) value;
	}

	/**
	 * Waits one broadcast period of the main looper's clock, and more while no scan is running
	 * (as a device that keeps advertising until it is heard, for up to ten periods), then delivers
	 * the record to every scan running at that moment; returns how many received it.
	 */
	public int broadcast(byte[] record, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		int periods = 0;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Defs.MyMET_BROADCAST_FREQUENCY));
		} while (shadowOf(adapter).getLeScanCallbacks().isEmpty() && ++periods < 10);
		int n = 0;
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
			cb.onLeScan(device, rssi, record);
			n++;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return n;
	}

	public int broadcast(float windSpeed, float temperatureF, float windChillF, float battery, int rssi) {
		return broadcast(record(windSpeed, temperatureF, windChillF, battery), rssi);
	}
}
