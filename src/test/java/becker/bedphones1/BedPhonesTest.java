/*
 * Drives the BedPhones activity under Robolectric through its menu, timed mode, smart
 * (accelerometer) mode, calibration and sleep-control screens, checking volume, brightness,
 * keep-screen-on and play/pause broadcasts. The static helpers launch the activity with a shadow
 * accelerometer, feed it sensor readings and screen taps, and read back the shadow audio and
 * broadcast state. Phone reuses launch, tap, accel, audio, keepsScreenOn and mediaButtonPresses.
 * Tests that count time call stopTimers first and then tick, which invokes the activity's private
 * tick method by reflection. Each call then stands for one second, and no background timer changes
 * the counts between assertions.
 */
package becker.bedphones1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BedPhonesTest {

	/** Starts BedPhones as the launcher does, on a phone with an accelerometer. */
	static BedPhones launch() {
		return start().get();
	}

	/**
	 * Adds an accelerometer to the shadow sensor manager before the activity is built, so the
	 * activity can find one when it registers. setup() then takes the activity through create,
	 * start and resume. The controller is returned so a test can later pause, stop and destroy the
	 * activity.
	 */
	static ActivityController<BedPhones> start() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Uses the package's own launch intent, so the activity starts from the same intent a
		// launcher would send.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("becker.bedphones1");
		return Robolectric.buildActivity(BedPhones.class, launcher).setup();
	}

	/** An accelerometer reading, through the sensor manager's listeners. */
	static void accel(float x, float y, float z) {
		// Only listeners registered at the moment of the call receive the event, so a reading sent
		// after the activity pauses reaches nothing.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Shadows.shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}

	/** Whether a view under root shows this text. */
	static boolean shows(View root, String text) {
		// Depth-first search comparing the whole text exactly: a view whose text merely contains
		// the string does not match, while TextView subclasses such as Button do count.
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
		// The fractions are scaled by the display's pixel size; for example, 0.25, 0.4 on a screen
		// 320 wide and 470 high lands at (80, 188).
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				(float) (fx * metrics.widthPixels), (float) (fy * metrics.heightPixels), 0);
		// Only a down event is dispatched, and the menu tests expect that alone to open a screen.
		activity.dispatchTouchEvent(down);
	}

	/** Stops the app's one-second timers, so that tick runs their ticks here instead. */
	static BedPhones stopTimers(BedPhones activity) throws Exception {
		// The names must match the activity's private fields, or getDeclaredField throws
		// NoSuchFieldException. The cancelled Timer objects cannot accept new tasks afterwards.
		for (String timer : new String[] { "timedTimer", "accelTimer" }) {
			Field field = BedPhones.class.getDeclaredField(timer);
			field.setAccessible(true);
			((Timer) field.get(activity)).cancel();
		}
		return activity;
	}

	/** Runs the tick method n times, so a mode of minutes takes no time. */
	static void tick(BedPhones activity, String method, int n) throws Exception {
		// The method is looked up by name with no parameters, and anything it throws arrives
		// wrapped in InvocationTargetException. Calls run on the test thread, one per simulated
		// second.
		Method tick = BedPhones.class.getDeclaredMethod(method);
		tick.setAccessible(true);
		for (int i = 0; i < n; i++)
			tick.invoke(activity);
	}

	static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/** The play/pause media-button presses that the app has sent. */
	static int mediaButtonPresses() {
		// Holds every ACTION_MEDIA_BUTTON broadcast since the application started, so within one
		// test the count only grows.
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		int presses = 0;
		for (Intent intent : sent)
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
				presses++;
		// Integer division drops a lone half: three broadcasts give 1.
		return presses / 2; // a press is a down and an up
	}

	static boolean keepsScreenOn(BedPhones activity) {
		// Tests the FLAG_KEEP_SCREEN_ON bit in the window's current layout flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void launchShowsMainMenu() throws Exception {
		ActivityController<BedPhones> app = start();
		BedPhones activity = app.get();
		View content = activity.findViewById(android.R.id.content);
		assertTrue(shows(content, "smart") && shows(content, "tutorial") && shows(content, "web"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		Field accCount = BedPhones.class.getDeclaredField("accCount");
		accCount.setAccessible(true);
		// The timers are not stopped in this test, so a real wait gives their threads time to run
		// before accCount is read.
		Thread.sleep(200);
		assertTrue(accCount.getInt(activity) > 0); // the one-second timers run
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(Shadows.shadowOf(sensors).hasListener(activity));
		app.pause();
		assertTrue(!Shadows.shadowOf(sensors).hasListener(activity));
		app.stop().destroy();
		// A cancelled java.util.Timer throws IllegalStateException from schedule, so a schedule
		// that succeeds means the timer was left running. The loop covers accTimer as well as the
		// two that stopTimers cancels.
		for (String timer : new String[] { "timedTimer", "accelTimer", "accTimer" }) {
			Field field = BedPhones.class.getDeclaredField(timer);
			field.setAccessible(true);
			try {
				((Timer) field.get(activity)).schedule(new TimerTask() { public void run() {} }, 0);
				fail(timer + " still runs after destroy");
			} catch (IllegalStateException cancelled) {
			}
		}
	}

	@Test
	public void menuTapsOpenScreensAndBackReturns() {
		BedPhones activity = launch();
		tap(activity, 0.5, 0.1); // above the buttons: nothing
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		assertTrue(shows(activity.findViewById(android.R.id.content), "smart"));

		// Each pair is a view proving the screen opened and the button that returns to the menu;
		// the tutorial's back button serves as both.
		int[][] screens = { { R.id.sensSpin, R.id.back2main }, { R.id.spinner1, R.id.timerBack },
				{ R.id.sleepControlsButton, R.id.sleepControlsBack }, { R.id.tutBack, R.id.tutBack } };
		// Menu positions as screen fractions, in the same order as screens: upper left, upper
		// right, lower left, lower right.
		double[][] places = { { 0.25, 0.4 }, { 0.75, 0.4 }, { 0.25, 0.7 }, { 0.75, 0.7 } };
		for (int i = 0; i < screens.length; i++) {
			tap(activity, places[i][0], places[i][1]);
			assertNotNull(activity.findViewById(screens[i][0]));
			tap(activity, 0.5, 0.95); // not on the menu: ignored
			assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
			activity.findViewById(screens[i][1]).performClick();
			assertTrue(shows(activity.findViewById(android.R.id.content), "tutorial"));
		}

		// From the menu, a tap at the bottom centre starts a browser view intent rather than
		// opening a screen.
		tap(activity, 0.5, 0.95);
		Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://nightaudio.example/", browser.getDataString());
	}

	@Test
	public void timedModeStepsVolumeDownThenPauses() throws Exception {
		// With the timers stopped, only the ticks below advance the minute.
		BedPhones activity = stopTimers(launch());
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Shadows.shadowOf(audio()).setIsMusicActive(true);
		tap(activity, 0.75, 0.4);
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(0); // 1 minute
		activity.findViewById(R.id.startTimedMode).performClick();
		assertNotNull(activity.findViewById(R.id.timerSleepButton));
		assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertTrue(keepsScreenOn(activity));

		tick(activity, "TimedMethod", 19); // 60 s over volume 3: a step every 20 s
		assertEquals(2, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		// 39 seconds in, the second step has brought the volume to 1, and no pause has been sent
		// yet.
		tick(activity, "TimedMethod", 20);
		assertEquals(1, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, mediaButtonPresses());
		tick(activity, "TimedMethod", 21); // Robolectric keeps the music volume at 1 or more
		// Runs the tasks posted to the main looper, so the play/pause broadcast lands before it is
		// counted. At 60 ticks the mode sends one press and clears keep-screen-on.
		Shadows.shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, mediaButtonPresses());
		assertTrue(!keepsScreenOn(activity));
		tick(activity, "TimedMethod", 5); // ended: nothing more
		assertEquals(1, mediaButtonPresses());
	}

	@Test
	public void timedModeRules() throws Exception {
		BedPhones activity = stopTimers(launch());
		Shadows.shadowOf(audio()).setIsMusicActive(true);
		tap(activity, 0.75, 0.4);
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(0); // 1 minute
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		activity.findViewById(R.id.startTimedMode).performClick();
		tick(activity, "TimedMethod", 60); // volume 0 starts nothing
		assertEquals(0, mediaButtonPresses());

		// Returns to the timer screen, so the spinner setting chosen above is reused.
		activity.findViewById(R.id.timerSleepBack).performClick();
		((CheckBox) activity.findViewById(R.id.daBoxx)).setChecked(false);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		activity.findViewById(R.id.startTimedMode).performClick();
		tick(activity, "TimedMethod", 30); // unticked: the volume stays
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

		activity.findViewById(R.id.timerSleepBack).performClick(); // keeps the 30 s done
		((CheckBox) activity.findViewById(R.id.daBoxx)).setChecked(true);
		activity.findViewById(R.id.startTimedMode).performClick();
		tick(activity, "TimedMethod", 1);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0); // the user: 28 s left over 10 steps
		tick(activity, "TimedMethod", 2);
		// Two ticks later, one step has been taken from the new volume of 10.
		assertEquals(9, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		tick(activity, "TimedMethod", 24);
		assertEquals(0, mediaButtonPresses());
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0); // 3 s left: a step each second
		tick(activity, "TimedMethod", 2);
		assertEquals(9, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		// The elapsed time adds up as 30 + 1 + 2 + 24 + 2 + 1 = 60, so the press comes at the end
		// of the minute while the volume is still 9.
		tick(activity, "TimedMethod", 1); // 60 s in all
		assertEquals(1, mediaButtonPresses());
	}

	@Test
	public void sleepScreensDimOnLongPressAndPauseOnDimmedTap() {
		BedPhones activity = launch();
		// Each row pairs a sleep screen's big button with its back button, in this order: timed,
		// smart, sleep controls.
		int[][] screens = { { R.id.timerSleepButton, R.id.timerSleepBack },
				{ R.id.AccelSleepButton, R.id.accelBackButton }, { R.id.sleepControlsButton, R.id.sleepControlsBack } };
		tap(activity, 0.75, 0.4);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		activity.findViewById(R.id.startTimedMode).performClick(); // starts dimmed
		for (int i = 0, presses = 0; i < screens.length; i++) {
			Button big = (Button) activity.findViewById(screens[i][0]);
			View back = activity.findViewById(screens[i][1]);
			// Two long presses per screen toggle between lit and dimmed. The state is read after
			// each press and then checked for consistency: dimmed means brightness 0.01, a blank
			// button and a hidden back button; lit means 0.5 and a visible back button.
			for (int press = 0; press < 2; press++) {
				big.performLongClick();
				boolean dim = activity.getWindow().getAttributes().screenBrightness == 0.01f;
				assertEquals(dim ? 0.01f : 0.5f, activity.getWindow().getAttributes().screenBrightness, 0);
				assertEquals(dim, big.getText().toString().equals(" "));
				assertEquals(dim ? View.INVISIBLE : View.VISIBLE, back.getVisibility());
				// A click on the big button sends a play/pause press only while dimmed. The
				// presses variable carries the running total across all three screens.
				big.performClick();
				Shadows.shadowOf(activity.getMainLooper()).idle();
				assertEquals(dim ? ++presses : presses, mediaButtonPresses());
				// On the smart screen (i == 1), keep-screen-on is not checked after the press.
				if (dim && i != 1)
					assertTrue(!keepsScreenOn(activity));
			}
			back.performClick();
			// Navigates through the menu from the timed screen to the smart screen, and from there
			// to the sleep controls.
			if (i == 0) {
				activity.findViewById(R.id.timerBack).performClick();
				tap(activity, 0.25, 0.4);
				activity.findViewById(R.id.accelModeButton).performClick();
			} else if (i == 1) {
				activity.findViewById(R.id.back2main).performClick();
				tap(activity, 0.25, 0.7);
			}
		}
	}

	@Test
	public void smartModePausesAfterTenQuietMinutes() throws Exception {
		BedPhones activity = stopTimers(launch());
		Shadows.shadowOf(audio()).setIsMusicActive(true);
		tap(activity, 0.25, 0.4);
		((Spinner) activity.findViewById(R.id.sensSpin)).setSelection(4); // 0.5
		activity.findViewById(R.id.accelModeButton).performClick();
		assertNotNull(activity.findViewById(R.id.AccelSleepButton));
		assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0);
		// 599 quiet ticks stop one second short of ten minutes.
		tick(activity, "TimedAccelMethod", 599);
		accel(0, 0, 1); // a movement of 0.8: the quiet count starts again
		tick(activity, "TimedAccelMethod", 599);
		assertEquals(0, mediaButtonPresses());
		accel(0, 0, 0); // 0.16, below the sensitivity
		// The 600th quiet second sends the pause.
		tick(activity, "TimedAccelMethod", 1);
		assertEquals(1, mediaButtonPresses());

		// Going back twice returns to the main menu.
		activity.findViewById(R.id.accelBackButton).performClick();
		activity.findViewById(R.id.back2main).performClick();
		assertTrue(shows(activity.findViewById(android.R.id.content), "smart"));
	}

	@Test
	public void calibrateFindsHighestForceAndPreselectsSensitivity() {
		BedPhones activity = launch();
		tap(activity, 0.25, 0.4);
		float[][] cases = { { 10, 25 }, { 3.25f, 16 }, { 0.65f, 4 } }; // force 0.8 z: 8, 2.6, 0.52
		// Each case starts a fresh calibration: reset, start, feed readings, finish, leave, then
		// check the preselected spinner position.
		for (float[] c : cases) {
			activity.findViewById(R.id.calibButton).performClick();
			activity.findViewById(R.id.resetCalib).performClick();
			Button calibrate = (Button) activity.findViewById(R.id.doCalibButton);
			calibrate.performClick();
			assertEquals("Finish", calibrate.getText().toString());
			TextView label = (TextView) activity.findViewById(R.id.maxForceLabel);
			// After 35 still readings the label is still in its warm-up text, so no force is
			// recorded yet.
			for (int i = 0; i < 35; i++)
				accel(0, 0, 0);
			assertEquals("Warming up sensors...", label.getText().toString());
			// For example, z = 10 reports a maximum of 8, the integer part of 0.8 × 10.
			accel(0, 0, c[0]);
			assertTrue(label.getText().toString().startsWith("Max Force Detected: " + (int) (0.8 * c[0])));
			// A weaker reading afterwards leaves the reported maximum unchanged.
			accel(0, 0, 0);
			assertTrue(label.getText().toString().startsWith("Max Force Detected: " + (int) (0.8 * c[0])));
			calibrate.performClick();
			assertEquals("Calibrate", calibrate.getText().toString());
			activity.findViewById(R.id.calibBack).performClick();
			// Leaving the calibration screen preselects the sensitivity from the maximum: 8 gives
			// 25, 2.6 gives 16 and 0.52 gives 4.
			assertEquals((int) c[1], ((Spinner) activity.findViewById(R.id.sensSpin)).getSelectedItemPosition());
		}
	}

	@Test
	public void sleepControlsStepVolumeAndPause() {
		BedPhones activity = launch();
		// Starting at 5, one raise and two lowers trace 5 → 6 → 4.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		tap(activity, 0.25, 0.7);
		activity.findViewById(R.id.raiseVol).performClick();
		assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.findViewById(R.id.decVol).performClick();
		activity.findViewById(R.id.decVol).performClick();
		assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		// The press is counted right away, with no looper idle before the check.
		activity.findViewById(R.id.pauseButton).performClick();
		assertEquals(1, mediaButtonPresses());
		activity.findViewById(R.id.sleepControlsBack).performClick();
		assertTrue(shows(activity.findViewById(android.R.id.content), "smart"));
	}
}
