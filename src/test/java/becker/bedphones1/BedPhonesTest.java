package becker.bedphones1;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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

	@Test
	public void launchShowsMainMenu() {
		BedPhones activity = launch();
		View content = activity.findViewById(android.R.id.content);
		assertTrue(shows(content, "smart") && shows(content, "tutorial") && shows(content, "web"));
	}
}
