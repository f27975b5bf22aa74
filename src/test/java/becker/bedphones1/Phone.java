/*
 * Runs BedPhones as a scripted phone from the command line. main hands its arguments to JUnit,
 * which runs run as the single test inside Robolectric's sandbox. run launches the activity
 * through BedPhonesTest's helpers, then performs each step, drains the main looper, and prints the
 * view tree along with brightness, keep-screen-on, volume, play/pause presses and started
 * activities. Unlike in the tests, the app's timers keep running here, so wait steps let real time
 * pass for them.
 */
package becker.bedphones1;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: does the phone's part for BedPhones under Robolectric and carries out a user's steps,
 * printing the screen after each. Not a test; surefire does not pick it up. Steps:
 * tap:X,Y (fractions of the screen), click:ID, long:ID, wait:SECONDS, accel:X,Y,Z.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static void main(String[] args) {
		// The sandbox loads its own copy of this class, so the steps go through a property.
		System.setProperty("phone.steps", String.join(" ", args));
		// The exit status is 0 only when the run passed. An exception from a bad step shows up as
		// a printed failure trace.
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		BedPhones activity = BedPhonesTest.launch();
		// A phone's music volume starts above 0 (Android's default is 5 of 15); Robolectric's is 0.
		BedPhonesTest.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		print(activity, "launch");
		// An empty property trims to a single empty string, which is skipped, so with no steps
		// only the launch screen is printed.
		for (String step : System.getProperty("phone.steps", "").trim().split("\\s+")) {
			if (step.isEmpty())
				continue;
			// Splits at the first colon only: click:pauseButton gives kind click and at
			// {pauseButton}. A step with too few numbers throws ArrayIndexOutOfBoundsException and
			// fails the run.
			String[] kind = step.split(":", 2);
			String[] at = kind.length > 1 ? kind[1].split(",") : new String[0];
			switch (kind[0]) {
			case "tap":
				BedPhonesTest.tap(activity, Double.parseDouble(at[0]), Double.parseDouble(at[1]));
				break;
			case "click":
				// The ID is an R.id field name resolved by reflection; an unknown name throws
				// NoSuchFieldException.
				activity.findViewById(R.id.class.getField(at[0]).getInt(null)).performClick();
				break;
			case "long":
				activity.findViewById(R.id.class.getField(at[0]).getInt(null)).performLongClick();
				break;
			case "wait":
				// Seconds may be fractional: wait:1.5 sleeps 1500 ms.
				Thread.sleep((long) (Double.parseDouble(at[0]) * 1000));
				break;
			case "accel":
				BedPhonesTest.accel(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]));
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
			}
			// Tasks posted to the main looper, such as play/pause broadcasts, run before the
			// screen is printed.
			Shadows.shadowOf(activity.getMainLooper()).idle();
			print(activity, step);
		}
	}

	private static void print(BedPhones activity, String step) {
		System.out.println("== after " + step);
		printViews(activity.findViewById(android.R.id.content), "  ");
		System.out.println("  brightness " + activity.getWindow().getAttributes().screenBrightness
				+ ", keep screen on " + BedPhonesTest.keepsScreenOn(activity)
				+ ", music volume " + BedPhonesTest.audio().getStreamVolume(AudioManager.STREAM_MUSIC)
				+ ", play/pause presses sent " + BedPhonesTest.mediaButtonPresses());
		// Draining the started-activity queue prints each started intent exactly once.
		for (Intent started; (started = Shadows.shadowOf(activity).getNextStartedActivity()) != null;)
			System.out.println("  started " + started.getAction() + " " + started.getDataString());
	}

	private static void printViews(View view, String indent) {
		// Hidden and gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String line = view.getClass().getSimpleName();
		// Views without an ID, and the content frame, print only their class name.
		if (view.getId() > 0 && view.getId() != android.R.id.content)
			line += " " + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText().toString().replace("\n", " ") + "\"";
		if (view instanceof Spinner)
			line += " [" + ((Spinner) view).getSelectedItem() + "]";
		System.out.println(indent + line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
