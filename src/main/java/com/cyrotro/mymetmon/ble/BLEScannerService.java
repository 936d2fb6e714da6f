/*
 * Runs repeated BLE scans for a wind sensor while an activity is visible, decoding matching
 * advertisement records and passing the readings to MyMET.updateSensor. The first start command
 * checks for Bluetooth and BLE support. startMonitoring then waits on a Timer until the adapter is
 * enabled and calls startScanning, which creates a main-looper handler. On that handler startScan
 * and stopScan schedule each other, and the scan callback posts stopScan early once a reading is
 * accepted. stopScanning sets die and clears pending work; a die extra, a null intent or no
 * visible activity leads to it.
 */
package com.cyrotro.mymetmon.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cyrotro.mymetmon.Defs;
import com.cyrotro.mymetmon.MyMET;

import java.util.Timer;
import java.util.TimerTask;

public class BLEScannerService extends Service {
	private static final String TAG = "BLEGatherService";
	/**
	 * Set by the first start command that is not a stop request and never cleared here, so later
	 * start commands do nothing.
	 */
	public boolean started = false;
	
	/**
	 * The scan callback sets gotReading and each startScan clears it; missedReadings counts
	 * stopScan checks without a reading since then; die blocks new scans once stopScanning runs.
	 */
	private boolean gotReading = false;
	private int missedReadings = 0;
	private boolean die = false;


	private Handler handler = null;

	public class LocalBinder extends Binder {
		public BLEScannerService getService() {
            return BLEScannerService.this;
        }
    }
	
	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		// The system gives a null intent to a sticky service it restarts; here that stops the
		// service instead of resuming scans.
		if(intent == null) {
			Log.i(TAG, "Got null intent");
			stopScanning();
			stopSelf();
		} else if(intent.hasExtra("com.cyrotro.mymetmon.extra_die")) {
			Log.i(TAG, "Got EXTRA_DIE");
			stopScanning();
			stopSelf();
		} else if(!started) {
			started = true;
	
			if(BluetoothAdapter.getDefaultAdapter() == null) {
				Log.w(TAG, "No Bluetooth on this device.");
			} else {
				try
				{
					Class.forName("android.bluetooth.BluetoothGatt");
	                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
	                {
						startMonitoring();

	                } else {
	            		Log.w(TAG, "PackageManager reports no BLE on this device.");	                	
	                }
				} catch (Exception e) {
					Log.w(TAG, "BluetoothGatt not present on this device.");
				}
			}
		}

		return START_STICKY; // run until explicitly stopped.
	}
	
    private Timer uiTimer;

    @SuppressLint("HandlerLeak")
	private void startMonitoring() {

		// Each retry cancels the previous Timer and schedules one run after BT_RETRY_DELAY. That
		// run calls this method again on the timer thread, so it keeps polling until Bluetooth is
		// on.
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			// retry until Bluetooth is switched on
			if (uiTimer != null) {
				uiTimer.cancel();
			}
			uiTimer = new Timer();
			TimerTask uiTask = new TimerTask() {
				@Override
				public void run() {
					startMonitoring();
				}
			};
			uiTimer.schedule(uiTask, Defs.BT_RETRY_DELAY);    	
		} else {
	    	startScanning();
		}
    }

	@Override
	public void onDestroy() {
		Log.i(TAG, "exit");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private final IBinder mBinder = new LocalBinder();
    
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                byte[] scanRecord) {
        	
        	// An accepted reading replaces the pending timeout stopScan with an immediate one,
        	// which ends this scan early.
        	if(processBLERecord(device, rssi, scanRecord))
        	{
        		gotReading = true;
    			handler.removeCallbacks(stopScan);
    			handler.post(stopScan);
        	}
        	
        }
    };

	private Runnable startScan = new Runnable() {
	    @Override
	    public void run() {
			// clear any queued scan requests
			handler.removeCallbacks(startScan);
			handler.removeCallbacks(stopScan);
			
			gotReading = false;
			missedReadings = 0;

			// This may call stopScanning, which sets die, so the die check must come after it.
			checkUiPresent();
			
			if (!die) {

				// start scan
				BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
				
				handler.postDelayed(stopScan, Defs.MyMET_BROADCAST_FREQUENCY);	// stop scan if it hasn't worked by now.
			}   
	    }
	};

	private Runnable stopScan = new Runnable() {
	    @Override
	    public void run() {
			// clear any queued scan requests and stop scan requests
			handler.removeCallbacks(startScan);
			handler.removeCallbacks(stopScan);

			// Without a reading the scan keeps running and is rechecked every pref_lescan_sleep ms
			// (default 150); on the MISSED_READINGS_RESET-th miss it is stopped and restarted
			// after MyMET_BROADCAST_FREQUENCY. For example, with a limit of 3 the checks fall at
			// that frequency, then 150 and 300 ms later, and the third miss restarts the scan.
			if (!gotReading || die)// try again
			{
				missedReadings += 1;
			
				if(missedReadings >= Defs.MISSED_READINGS_RESET)
				{
		            BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);	
		            
		            handler.postDelayed(startScan, Defs.MyMET_BROADCAST_FREQUENCY);
				} else {
					handler.postDelayed(stopScan, Long.parseLong(MyMET.prefs.getString("pref_lescan_sleep", "150"))); // try again					
				}
			} else {
	            BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);	

				// wait before starting the next scan
				handler.postDelayed(startScan, Long.parseLong(MyMET.prefs.getString("pref_lescan_sleep", "150")));
				}   
	    }
	};

	public boolean processBLERecord(final BluetoothDevice device, final int rssi,
            byte[] scanRecord)
	{
		boolean update_ok = false;
		// Only records of exactly MyMET_PACKET_SIZE bytes from a device with this name are
		// decoded. Bytes 5 to 20 hold the name. Big-endian byte pairs from byte 21 hold wind
		// speed, temperature, wind chill and battery, each in tenths, and byte 29 equal to 1 sets
		// capableWetlinkPro.
		if(scanRecord.length == Defs.MyMET_PACKET_SIZE)
		{
    		if("WeatherHawk8997Wind".equals(device.getName()))
        	{
        		byte sname[] = new byte[16];
        		System.arraycopy(scanRecord, 5, sname, 0, 16);
        		
        		// For example, bytes 0x01 and 0x2C give 256 + 44 = 300, so 30.0.
        		float wsmps = (float) ((256 * (0xff & scanRecord[21]) + (0xff & scanRecord[22])) / 10.0);
        		
        		// The high byte's top bit is masked off, and bit 0x40 marks a negative value,
        		// offset by 32767. For example, bytes 0x02 and 0x9E give 670, so 67.0.
        		double tempF = 256 * (0x7f & scanRecord[23]) + (0xff & scanRecord[24]);
        		if((scanRecord[23] & 0x40) == 0x40) tempF -= 32767;
        		tempF = tempF/10.0;

        		double windchillF = 256 * (0x7f & scanRecord[25]) + (0xff & scanRecord[26]);
        		if((scanRecord[25] & 0x40) == 0x40) windchillF -= 32767;
        		windchillF = windchillF/10.0;
            	// The decoded wind chill bytes are always overwritten. The formula is used when
            	// tempF is at most 40 and wsmps is at least 1.4; otherwise the value is tempF.
            	if(tempF <= Defs.MAX_TEMP_WINDCHILL	&& wsmps >= Defs.MIN_SPEED_WINDCHILL)
            	{
            		// convert wind speed to mph for the wind chill formula
            		double wspow = Math.pow(2.236936f * wsmps,0.16);
            		windchillF = 35.74 + 0.6215*tempF - 35.75*wspow + 0.4275*(wspow*tempF);
            	} else windchillF = tempF;
        		
        		float batterylevelV = (float) ((256 * (0xff & scanRecord[27]) + (0xff & scanRecord[28])) / 10.0);
            	boolean capableWetlinkPro = false;
            	if((0xff & scanRecord[29]) == 1) capableWetlinkPro = true;
            	
            	// Readings above the allowed temperature or speed are dropped, so update_ok stays
            	// false and the scan is not ended early.
            	if((tempF <= Defs.MAX_ALLOWED_TEMP && wsmps <= Defs.MAX_ALLOWED_SPEED)) // within physical range
            	{
	        		update_ok = MyMET.updateSensor(device.getAddress(), new String(sname).trim(), rssi, 
	        				wsmps, (float)tempF, (float)windchillF, batterylevelV, capableWetlinkPro);
            	}
        	}
		}
		
		return update_ok;
	}
	
	public void checkUiPresent() {
    	if(!MyMET.getInstance().isActivityVisible()) {
    		Log.i(TAG, "Exit (no activity visible)");
    		stopScanning();
    		stopSelf();
			}
	}
	
    public void startScanning() {
    	die = false;

		// A restart stops any running scan and clears queued runnables, so an old cycle does not
		// run alongside the new one.
		if (handler != null) {
			handler.removeCallbacks(startScan);
			handler.removeCallbacks(stopScan);
			BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
		} else {
			// may be called from the timer thread, which has no looper
			handler = new Handler(Looper.getMainLooper());
		}
		
		handler.post(startScan);
	}
    
    public void stopScanning() {
    	die = true;

		if (handler != null) {
			handler.removeCallbacks(startScan);
			handler.removeCallbacks(stopScan);
		}
		// a retry still waiting for Bluetooth would start scanning again
		if (uiTimer != null) {
			uiTimer.cancel();
		}
		
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
		}
	}
    
}
