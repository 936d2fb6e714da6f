package com.cyrotro.mymetmon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not part of the default test run): starts the app as Android would, plays
 * the host's part (wind sensor, motion sensors, GPS), prints what the main screen shows and saves
 * screenshots of it and of a recording under target/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class StartApp extends AppTestBase {

	private static final int[][] PANEL = {
			{ R.id.textWindSpeedLbl, R.id.textWindSpeed, R.id.textWindSpeedU },
			{ R.id.textAverageLbl, R.id.textWindAvg, R.id.textWindAvgU },
			{ R.id.textWindMaxLbl, R.id.textWindMax, R.id.textWindMaxU },
			{ R.id.textTemperatureLbl, R.id.textTemperature, R.id.textTemperatureU },
			{ R.id.textWindchillLbl, R.id.textWindChill, R.id.textWindChillU },
			{ R.id.textHeadLbl, R.id.textHeading } };

	@Test
	public void start() throws Exception {
		MainActivity main = startMain();
		sendMotion(Sensor.TYPE_ACCELEROMETER, 0.5f, 1.0f, 9.7f);
		sendMotion(Sensor.TYPE_MAGNETIC_FIELD, 12f, 25f, -38f);
		shadowOf(locationManager()).simulateLocation(fix(44.6368, -63.5920, 6f));
		float[][] readings = { { 4.2f, 28.5f }, { 5.6f, 28.1f }, { 3.9f, 27.8f }, { 6.3f, 27.6f } };
		for (float[] r : readings) {
			windSensor.broadcast(r[0], r[1], r[1], 248f, -72);
		}

		for (int[] row : PANEL) {
			StringBuilder line = new StringBuilder();
			for (int id : row) {
				line.append(text(main, id)).append(' ');
			}
			System.out.println(line.toString().trim());
		}
		System.out.println(text(main, R.id.textGPSPos));
		System.out.println(text(main, R.id.textDeviceStatus));
		screenshot(main, "main-screen.png");

		LogEntryActivity le = openNewLogEntry(main);
		for (int i = 0; i < 8; i++) {
			windSensor.broadcast(3f + (i % 4) * 1.1f, 28f - i * 0.4f, 20f, 248f, -72);
		}
		screenshot(le, "log-entry.png");
	}

	private static void screenshot(Activity a, String name) throws Exception {
		idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// the first draw starts the screen's slide-in animations, which a draw by hand never
		// advances: they are ended before the second
		root.draw(new Canvas(b));
		endAnimations(root);
		root.draw(new Canvas(b));
		File out = new File("target", name);
		try (FileOutputStream s = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, s);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void endAnimations(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				endAnimations(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
