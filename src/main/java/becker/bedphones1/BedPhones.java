package becker.bedphones1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class BedPhones extends Activity implements SensorEventListener {

	private AudioManager audio;
	private int sleepTime;
	private int volStepMod;
	private int volStep;
	public EditText volText;
	private Window win;
	private Timer smartTimer;
	private Timer timedTimer;
	private Timer accelTimer;
	private Timer accTimer;
	private CheckBox chBox;
	private int holdVol;
	private int timedTime;
	private Spinner timedSpin;
	private float theSensitivity;
	private WindowManager.LayoutParams winParams;
	private boolean timedEnabled = false;
	private boolean smartEnabled = false;
	private int count = 0;
	private int countHold = 0;
	private float[] gravity = { 0, 0, 0 };
	private int accCount = 0;
	private float alpha = 0.80f;
	private double highestAcc = 0.0;
	private boolean calibEnabled = false;
	private boolean senEnabled = false;
	private double THRESHOLD = 0.0;
	private int sensorWarm = 0;
	private boolean onNewMain = false;
	private int timedHold = 0;
	private boolean accelDoDecrease;
	private boolean timedDoDecrease;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmain);

		// The pixel fractions in onTouchEvent assume this fixed portrait layout of the newmain
		// background.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // PORTRAIT

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// start the timedMode Timer, and at first its just at an interval.
		timedTimer = new Timer();
		// Both mode timers tick once a second from creation, not from when a mode starts, so the
		// first counted second after a mode is enabled can be shorter than a full second.
		timedTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				TimedMethod();
			}
		}, 0, 1000);

		accelTimer = new Timer();
		accelTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				TimedAccelMethod();
			}
		}, 0, 1000);

		accTimer = new Timer();
		accTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				accCount++;
				if (accCount == 10)
					accTimer.cancel();
			}
		}, 0, 1000);

		onNewMain = true;

	} // end on create()

	public boolean
	onTouchEvent(MotionEvent touchevent) {

		// Set false before every layout switch, so touches on other screens are consumed here
		// without acting.
		if (onNewMain) { // only allow new activities if we're on the main menu
			switch (touchevent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;

				float touchX = touchevent.getX();
				float touchY = touchevent.getY();
				int iX = (int) touchX;
				int iY = (int) touchY;

				// if the least x value is within the smart button
				if ((iX <= (width / 2))
						&& ((height * 0.300) <= touchY && touchY <= (height * 0.5625))) {
					onNewMain = false;
					setContentView(R.layout.main);

					final ImageButton ib = findViewById(R.id.smartButton);
					// Loads the main layout, then clicks its button, so this behaves as a tap on
					// that button.
					ib.performClick();
				} // end if smart button
				else if ((iX <= (width / 2))
						&& ((height * 0.5625) <= touchY && touchY <= (height * 0.825))) // if
																									// sleep
																									// controls
																									// button
				{
					onNewMain = false;
					setContentView(R.layout.sleepcontrols);

					final Button bb = findViewById(R.id.sleepControlsButton);
					bb.setLongClickable(true);
					bb.setOnLongClickListener(new OnLongClickListener() {
						public boolean
						onLongClick(View view) {
							switchBrightness();
							// now play/pause and set text
							int isVis = View.VISIBLE;
							Button xButton = findViewById(R.id.sleepControlsButton);
							// The exact float comparison only works because switchBrightness
							// stores this same 0.01 literal.
							if (getWindow().getAttributes().screenBrightness == 0.01f) {
								isVis = View.INVISIBLE;
								xButton.setText(" ");
							} else {
								xButton.setText("Hold screen to dim and \n"
										+ "enable play/pause control.");
							}
							Button backbtn = findViewById(R.id.sleepControlsBack);
							backbtn.setVisibility(isVis);
							return true;
						}
					});

				} // end sleep controls button

				else if ((iX >= (width / 2))
						&& ((height * 0.5625) <= touchY && touchY <= (height * 0.825))) { // if tutorial
																									// button
					onNewMain = false;
					setContentView(R.layout.tutorial);
				} // end tutorial btn
				else if ((iX >= (width / 2))
						&& ((height * 0.300) <= touchY && touchY <= (height * 0.5625))) { // if timer
																									// button
					onNewMain = false;
					setContentView(R.layout.main);
					final ImageButton ib = findViewById(R.id.timerButton);
					ib.performClick();
				} // end timer button
				else if (iY >= (height * 0.91)) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse("http://nightaudio.example/"));
					startActivity(intent);
				}
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			default:

				break;
			}
		} // end if onNewMain
		return true;
	} // end onTouchEvent

	private void killParams()
	{
		// The mode timers call this from their own threads; the window changes on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	private void switchBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// This toggles between 0.01 and 0.5. From the default of -1 (no override), the first call
		// dims. Every "is it dimmed" check compares against 0.01, so change them together.
		lp.screenBrightness = lp.screenBrightness == 0.01f ? 0.5f
				: 0.01f;
		// Plain assignment replaces any other window flags with keep-screen-on.
		lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(lp);
	}

	/**
	 * Smart mode counts seconds since the last movement. onSensorChanged moves countHold up to
	 * count on each movement over THRESHOLD, so pausing happens only after sleepTime quiet
	 * seconds.
	 */
	private void
	TimedAccelMethod()
	{
		if (smartEnabled) {
			count++;
			int countDif = count - countHold;
			if (countDif >= sleepTime) {
					// pauseIt toggles play/pause, so it is sent only while music plays, or it
					// would start stopped music.
					if (audio.isMusicActive() == true) {
						pauseIt();
					}
					killParams();
					senEnabled = false;
					smartEnabled = false;
					count = 0;
				} // end of if the countdifference >= sleeptime
			}// end of if smartEnabled
	}

	/**
	 * Timed mode runs once a second. volStep is the number of seconds per volume step. count is
	 * shared with smart mode.
	 */
	private void TimedMethod() {
		if (timedEnabled) {
			count++;

			// volStepMod reaches 1 when count % volStep == volStep - 1. With volStep 180 that is
			// count 179, 359, and so on, which gives one step down every 180 s.
			volStepMod = count % volStep;
			// get the abs value = subtract volstepmod from volstep
			volStepMod = Math.abs(volStep - volStepMod);

			if (volStepMod == 1) {
				if (timedDoDecrease)
					audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}

			// If the user changed the volume, the remaining seconds are spread over the new level.
			// At count 600 of 1800 with volume raised to 12, volStep becomes 1200 / 12 = 100. This
			// is skipped on a lowering tick so our own step down isn't taken as a user change.
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != holdVol
					&& audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0
					&& volStepMod != 1) {
				int newCount = timedTime - count;
				// At least one second, or the next tick's modulo divides by zero.
				volStep = Math.max(1, newCount
						/ audio.getStreamVolume(AudioManager.STREAM_MUSIC));

			}

			if (count >= timedTime) // if the timer's time has reached or
									// exceeded the timeString
			{
				if (audio.isMusicActive() == true) // make sure it is playing
				{ // before we start faking
					// pause keypress
					pauseIt();
				}
				killParams();
				count = 0;
				timedEnabled = false;
			}
			// Recorded after any step down, so the next tick compares against the lowered level.
			holdVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		} // end if timedEnabled
	} // end Timed method

	public void
	setVolume(int newVolume)
	{
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume,
				AudioManager.FLAG_SHOW_UI);
	}

	public void
	pauseIt()
	{
		// A full press is a down event then an up event with the same timestamps. Each is sent as
		// an ordered broadcast to media button receivers.
		long eventtime = SystemClock.uptimeMillis();

		// Intent to represent a "play button" key down event
		Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		sendOrderedBroadcast(downIntent, null);

		// Intent to represent a "play button" key up event
		Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
				KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		sendOrderedBroadcast(upIntent, null);

	} // end pauseIt()

	public void
	myClickHandler(View view) // begin myButtonClickHandler
	{
		// handle button clicks
		// BEGIN MAIN MENU BUTTONS
		switch (view.getId()) {
		case R.id.timerButton:
			setContentView(R.layout.timer);
			break;
		case R.id.smartButton:
			setContentView(R.layout.smart);
			break;
		// END THE MAIN MENU BUTTONS
		// BEGIN TIMED MODE BUTTONS
		case R.id.startTimedMode:

			switchBrightness();
			timedSpin = findViewById(R.id.spinner1);
			// The spinner value is in minutes.
			volStep = Integer.parseInt(timedSpin.getSelectedItem().toString());

			CheckBox decreaseBox = findViewById(R.id.daBoxx);
			timedDoDecrease = decreaseBox.isChecked();

			setContentView(R.layout.timer_sleep); // switch to the sleep mode
			// timedHold restores progress saved by timerSleepBack.
			count = (timedHold == 0) ? 0 : timedHold;

			int curVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// takes care of the case when the volume is zero
			if (curVolume == 0) {
				timedEnabled = false;
			} else {
				// Example: 30 minutes gives 1800 s total. At volume 10, volStep is 180 s per step.
				volStep *= 60;
				timedTime = volStep;

				volStep /= audio.getStreamVolume(AudioManager.STREAM_MUSIC); // set
																				// volStep
																				// to
																				// a
																				// value
																				// reguaring
																				// on
																				// the
																				// current
																				// step

				timedEnabled = true; // start the timer; get the parse time in
										// seconds
			}

			final Button theButton = findViewById(R.id.timerSleepButton);
			theButton.setLongClickable(true);
			theButton.setOnLongClickListener(new OnLongClickListener() {
				public boolean
				onLongClick(View view) {
					switchBrightness();

					// now set the text
					int isVis = View.VISIBLE; // default to visible
					Button xButton = findViewById(R.id.timerSleepButton);
					if (getWindow().getAttributes().screenBrightness == 0.01f) {
						xButton.setText(" ");
						isVis = View.INVISIBLE;
					} else // if brightness is high
					{
						xButton.setText("Hold screen to dim and \n"
								+ "enable play/pause control.");
					}
					Button backbtn = findViewById(R.id.timerSleepBack);
					backbtn.setVisibility(isVis);
					return true;
				}
			});
			break;
		case R.id.timerSleepButton:
			// Play/pause acts only on the dimmed screen. While the screen is bright, a tap does
			// nothing.
			if (getWindow().getAttributes().screenBrightness == 0.01f) {
				killParams();
				pauseIt();
			}
			break;
		case R.id.timerSleepBack:
			timedEnabled = false;
			timedHold = count; // so we can keep the same timer progress
			setContentView(R.layout.timer);
			break;
			// END OF THE TIMED MODE BUTTONS
			// BEGIN SMART MODE BUTTONS
		case R.id.accelModeButton:
			count = 0;
			countHold = 0;

			switchBrightness();

			Spinner senSpin = findViewById(R.id.sensSpin);
			// 10 minutes becomes 600 one-second ticks. THRESHOLD is in the sensor's m/s² units.
			sleepTime = 10; // default to 10 minutes
			THRESHOLD = Double.parseDouble(senSpin.getSelectedItem()
					.toString());
			sleepTime *= 60;
			setContentView(R.layout.accel_sleep);

			smartEnabled = true;
			senEnabled = true;

			final Button accelSleepButton = findViewById(R.id.AccelSleepButton);
			accelSleepButton.setLongClickable(true);
			accelSleepButton.setOnLongClickListener(new OnLongClickListener() {
				public boolean
				onLongClick(View view) {
					switchBrightness();
					int isVis = View.VISIBLE;
					Button xButton = findViewById(R.id.AccelSleepButton);
					if (getWindow().getAttributes().screenBrightness == 0.01f) {
						isVis = View.INVISIBLE;
						xButton.setText(" ");
					} else {
						xButton
								.setText("Smart mode does not work with \n"
										+ "the screen completely off on \n"
										+ "some phones. Hold screen to dim and \n"
										+ "enable play/pause control.");
					}
					Button backbtn = findViewById(R.id.accelBackButton);
					backbtn.setVisibility(isVis);

					return true;
				}
			});
			break;

		case R.id.AccelSleepButton:
			if (getWindow().getAttributes().screenBrightness == 0.01f) {
				pauseIt();
			}
			break;
		case R.id.accelBackButton:
			senEnabled = false;
			smartEnabled = false;
			setContentView(R.layout.smart);
			break;
		case R.id.calibButton:
			setContentView(R.layout.calibrate);
			break;
		case R.id.doCalibButton:
			// Each press restarts the 35-sample warm-up before readings count.
			sensorWarm = 0; // we need the sensor to warm up again
			senEnabled = true;
			highestAcc = (highestAcc == 0.0) ? 0.0 : highestAcc;
			final Button calibrateButton = findViewById(R.id.doCalibButton);
			calibEnabled = !calibEnabled;
			if (calibEnabled) {
				calibrateButton.setText("Finish");
			} else {
				calibEnabled = false;
				calibrateButton.setText("Calibrate");
			}
			break;
		case R.id.resetCalib:
			highestAcc = 0.0;
			break;
		// this goes through every sensitivity and checks it against the
		// highest G force, and then sets that as the initial selection on the
		// spinner that they can change as they wish
		case R.id.calibBack:
			calibEnabled = false;
			senEnabled = false;
			setContentView(R.layout.smart);
			Spinner spinner = findViewById(R.id.sensSpin);
			// just make sure they haven't jacked the phone on something hard
			if (highestAcc > 4.75) // 5 is the max Acceleration perceived,
									// there'd be constant noise
				spinner.setSelection(25);
			else if (highestAcc < 0.1f || highestAcc == 0)
				; // too low, leave the selection as it is
			else {
				if (highestAcc <= 1.0) // there's no need to waste time looking
										// for more precise values if possible
				{
					// The first item within 0.1 wins and returns. If none matches, the coarser
					// loop below still runs.
					for (int i = 0; i <= 9; i++) {
						String item = spinner.getItemAtPosition(i).toString();
						float curItem = Float.parseFloat(item);
						double testZone = Math.abs(curItem - highestAcc);
						if (testZone < 0.1) // interval half of below
											// loop
						{
							spinner.setSelection(i);
							return;
						}
					}
				}
				for (int i = 10; i < 25; i++) {
					String item = spinner.getItemAtPosition(i).toString();
					float curItem = Float.parseFloat(item);
					double testZone = Math.abs(curItem - highestAcc);
					// Because there is no break, the last item within 0.25 wins.
					if (testZone < 0.25) {
						// no break, so the last item in range is selected
						spinner.setSelection(i);
					}
				}
			} // end else basic
			break;
		// END OF THE SMART CONTROLS BUTTON
		// BEGIN OF THE SLEEP CONTROLS BUTTON
		case R.id.sleepControlsBack:
			setContentView(R.layout.newmain);
			onNewMain = true;
			break;
		case R.id.sleepControlsButton:
			if (getWindow().getAttributes().screenBrightness == 0.01f) {
				killParams();
				pauseIt();
			}
			break;
		case R.id.raiseVol:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case R.id.decVol:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		case R.id.pauseButton:
			pauseIt();
			break;
		case R.id.timerBack:
			setContentView(R.layout.newmain);
			onNewMain = true;
			break;
			// END SLEEP CONTROLS
		case R.id.back2main:
			setContentView(R.layout.newmain);
			onNewMain = true;
			break;
		case R.id.backback:
			setContentView(R.layout.newmain);
			onNewMain = true;
			break;
		case R.id.tutBack:
			setContentView(R.layout.newmain);
			onNewMain = true;
			break;
		} // end switch
		return;
	}// end myButtonClickHandler

	private void makeToast(CharSequence stuff) {
		Toast.makeText(getApplicationContext(), stuff, Toast.LENGTH_SHORT)
				.show();
	}// end of makeToast

	private float[] SENS = { 0.2f, 0.4f, 0.6f };

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	protected void
	onResume()
	{
		super.onResume();
		// Register a listener for the sensor.
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	protected void
	onPause()
	{
		super.onPause();
		// Be sure to unregister the sensor when the activity pauses.
		mSensorManager.unregisterListener(this);
	}

	protected void
	onDestroy()
	{
		super.onDestroy();
		// The timers' threads would otherwise outlive the activity, and hold it.
		timedTimer.cancel();
		accelTimer.cancel();
		accTimer.cancel();
	}

	public void
	onSensorChanged(SensorEvent event)
	{

		// Samples are ignored unless smart mode or calibration has set senEnabled.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && senEnabled) {

			// This is a low-pass filter: each update keeps 80% of the old gravity estimate and
			// takes 20% of the new sample. Subtracting the estimate leaves only movement.
			gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

			double curX = (event.values[0] - gravity[0]);
			double curY = (event.values[1] - gravity[1]);
			double curZ = (event.values[2] - gravity[2]);

			double mAccelCurrent = Math.sqrt((curX * curX + curY * curY + curZ
					* curZ));

			double absAccel = Math.abs(mAccelCurrent);

			// when the sensors need to warm up
			if (sensorWarm < 35 && calibEnabled) {
				sensorWarm++;
				TextView display = findViewById(R.id.maxForceLabel);
				display.setText("Warming up sensors...");
			} else {
				if (absAccel >= THRESHOLD && smartEnabled) {
					countHold = count;
				}

				if (absAccel > highestAcc && calibEnabled) {
					highestAcc = absAccel; // set the new highest
					TextView display = findViewById(R.id.maxForceLabel);
					display.setText("Max Force Detected: " + highestAcc);
				}
			}

		}// end if Accel and senEnabled

	} // end onSensorChanged

	public void
	onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

}
