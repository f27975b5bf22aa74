package becker.bedphones1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BedPhonesTest {

	/** Starts BedPhones as the launcher does, on a phone with an accelerometer. */
	static BedPhones launch() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("becker.bedphones1");
		return Robolectric.buildActivity(BedPhones.class, launcher).setup().get();
	}

	/** Whether a view under root shows this text. */
	static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (shows(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	/** A finger down at these fractions of the screen, through the activity's touch dispatch. */
	static void tap(BedPhones activity, double fx, double fy) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				(float) (fx * metrics.widthPixels), (float) (fy * metrics.heightPixels), 0);
		activity.dispatchTouchEvent(down);
	}

	@Test
	public void launchShowsMainMenu() {
		BedPhones activity = launch();
		View content = activity.findViewById(android.R.id.content);
		assertTrue(shows(content, "smart") && shows(content, "tutorial") && shows(content, "web"));
	}

	@Test
	public void menuTapsOpenTheirScreens() {
		BedPhones activity = launch();
		tap(activity, 0.5, 0.1); // above the buttons: nothing
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		assertTrue(shows(activity.findViewById(android.R.id.content), "smart"));

		int[][] screens = { { R.id.sensSpin, R.id.back2main }, { R.id.spinner1, R.id.timerBack },
				{ R.id.sleepControlsButton, R.id.sleepControlsBack }, { R.id.tutBack, R.id.tutBack } };
		double[][] places = { { 0.25, 0.4 }, { 0.75, 0.4 }, { 0.25, 0.7 }, { 0.75, 0.7 } };
		for (int i = 0; i < screens.length; i++) {
			tap(activity, places[i][0], places[i][1]);
			assertNotNull(activity.findViewById(screens[i][0]));
			tap(activity, 0.5, 0.95); // not on the menu: ignored
			assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
			activity.findViewById(screens[i][1]).performClick();
		}

		tap(activity, 0.5, 0.95);
		Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://nightaudio.example/", browser.getDataString());
	}
}
