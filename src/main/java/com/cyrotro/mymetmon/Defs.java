/*
 * Holds shared constants as public static fields: device and Bluetooth values, measurement limits,
 * millisecond spans built up from one second, map and animation settings, Handler message codes,
 * signal and battery level steps, unit names, position format codes, intent extra keys and status
 * codes. Most are final. The three text size fields are not final, so code can reassign them, or
 * change the arrays' contents, at run time.
 */
package com.cyrotro.mymetmon;

public class Defs {
    // constants
    public static final String MyMET_DEVICE_NAME = "WeatherHawk8997Wind";
    public static final int MyMET_PACKET_SIZE = 62;
    public static final String UUID_MYMET_NAME = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final long MyMET_BROADCAST_FREQUENCY = 200L;

    public static final float MyMET_LOW_BATTERY = 100.0f;

    public static final double MAX_TEMP_WINDCHILL = 40;
    public static final float MIN_SPEED_WINDCHILL = (float) 1.4;

    public static final float MAX_ALLOWED_TEMP = 500;
    public static final float MAX_ALLOWED_SPEED = 500;

    // constants for time conversions
    public static final long TIMEMS_SECOND = 1000;
    /**
     * Each span builds on the one before: a minute is 60,000 ms, an hour 3,600,000, a day
     * 86,400,000 and a week 604,800,000.
     */
    public static final long TIMEMS_MINUTE = TIMEMS_SECOND * 60;
    public static final long TIMEMS_HOUR = TIMEMS_MINUTE * 60;
    public static final long TIMEMS_DAY = TIMEMS_HOUR * 24;
    public static final long TIMEMS_WEEK = TIMEMS_DAY * 7;
    /**
     * Built from 364 days rather than 365: 364 × 86,400,000 gives 31,449,600,000 ms.
     */
    public static final long TIMEMS_YEAR = TIMEMS_DAY * 364;
    public static final long GPS_FIX_TIMEOUT = 7500L;

    public static final float MIN_DISTANCE_UPDATE_EXTRA = 1.0f;

    /**
     * Defined from MIN_DISTANCE_UPDATE_EXTRA, so both are 1.0 and change together.
     */
    public static final float MIN_GOOGLE_ELEVATION_DIST = MIN_DISTANCE_UPDATE_EXTRA;
    public static final long MIN_GOOGLE_ELEVATION_TIME = TIMEMS_SECOND * 15; // i.e. 15 seconds

    public static final float GOOGLE_MAPS_DEFAULT_ZOOM = 17.0f;
    public static final double GOOGLE_MAPS_MIN_LLMOVE = 0.00002;
    public static final float GOOGLE_MAPS_MIN_ROTATE = 2.0f;
    public static final long WATCHDOG_INTERVAL = 2500;

    public static final int REQUEST_ENABLE_BT = 1;

    public static final int BITMAP_CACHE_TARGET   = 2048;
    public static final float BITMAP_THUMBNAIL_TARGET = 180f;

    // messages for Handler
    public final static int 	MSG_UPDATE_POSITION	 = 0,
            MSG_UPDATE_ORIENTATION = 1,
            MSG_UPDATE_ELEVATION = 2,
            MSG_UPDATE_SENSOR = 3;

    // constants for Bluetooth connection management
    public static final long BT_RETRY_DELAY = 2500;
    public static final int MISSED_READINGS_RESET = 3;

    // buffer size for moving sums
    public static final int WINDSPEED_SAMPLES = 25;

    // maximum number of datapoints for the graph
    public static final int MAX_GRAPH_ITEM_COUNT = 3000;

    // Bluetooth adv packet related constants
    public static final int LIMITED_AND_GENERAL_DISC_MASK = 3;
    public static final int ADV_DATA_FLAG = 1;

    // animation constants
    public static final float BG_FADE_ALPHA = 0.1f;
    public static final long BG_FADE_TIME = 1200L;
    /**
     * Half of BG_FADE_TIME, which is 600 ms.
     */
    public static final long BG_FADE_TIME2 = BG_FADE_TIME/2;

    public static final long SENSOR_LIVE_DELAY = 60000;

    // constants for signal and battery level
    public static final int RSSI_NONE = 0;
    public static final int RSSI_LO = 1;
    public static final int RSSI_MED = 2;
    public static final int RSSI_HIGH = 3;
    public static final int RSSI_FULL = 4;
    /**
     * The battery levels use the same 0 to 4 scale as the signal levels.
     */
    public static final int BATTERY_NONE = 0;
    public static final int BATTERY_LO = 1;
    public static final int BATTERY_MED = 2;
    public static final int BATTERY_HIGH = 3;
    public static final int BATTERY_FULL = 4;

    // constants for location specific processing
    public static final String UNITS_F 		= "Fahrenheit";
    public static final String UNITS_C 		= "Celsius";
    public static final String UNITS_K 		= "Kelvin";
    public static final String UNITS_R 		= "Rankine";
    public static final String UNITS_MPH 	= "Miles per hour";
    public static final String UNITS_MPS 	= "Meters per second";
    public static final String UNITS_KPH	= "Kilometers per hour";
    public static final String UNITS_FPS	= "Feet per second";
    public static final String UNITS_KNOTS	= "Knots";
    public static final String UNITS_FEET	= "Feet";
    public static final String UNITS_METERS = "Meters";

    /**
     * textSizesData and textSizesLabel each hold four entries.
     */
    public static float[] textSizesData = { 48f, 64f, 80f, 128f };
    public static float[] textSizesLabel = { 12f, 16f, 18f, 28f };
    public static float textSizeStatus = 28f;

    /**
     * Three distinct position format codes, numbered 0 to 2.
     */
    public static final int FORMAT_DMS = 0;
    public static final int FORMAT_DM = 1;
    public static final int FORMAT_DD = 2;

    public static final String EXTRA_PAUSE = "com.cyrotro.mymetmon.extra_pause";
    public static final String EXTRA_RESUME = "com.cyrotro.mymetmon.extra_resume";
    public static final String EXTRA_DIE = "com.cyrotro.mymetmon.extra_die";

    /**
     * Four distinct status codes from 0 to 3, with 0 meaning OK.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR_NETWORK = 1;
    public static final int STATUS_NOT_SET = 2;
    public static final int STATUS_QUERY_ELEVATION = 3;
}
