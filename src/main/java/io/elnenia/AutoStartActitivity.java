/*
 * Prompts the user, when driving is detected, to confirm being the driver, and reports the answer
 * once through a local broadcast. onCreate shows a notification, plays a sound with vibration and
 * starts a CountDownTask thread. If that countdown reaches zero without being cancelled, the
 * "Auto-Start" answer is sent and the activity closes. The three button listeners share that task.
 * The static created flag and countDownTask let an instance that is recreated mid-countdown reuse
 * the running task instead of starting a second one. onActivityResult finishes either the driver
 * flow or the movement-setting flow after the location-settings screen returns.
 */
package io.elnenia;

import static io.elnenia.Utils.KarzUtils.isGpsEnabled;
import static io.elnenia.Utils.KarzUtils.log;
import static io.elnenia.Utils.KarzUtils.logInfo;
import static io.elnenia.Utils.KarzUtils.logToFile;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.elnenia.Utils.CancellableThread;
import io.elnenia.Utils.CoarseLocationActivity;
import io.elnenia.config.SupportConfig;

public class AutoStartActitivity extends Activity implements SupportConfig {

	/**
	 * Seconds counted down; the loop runs from this value down to 0 inclusive, so the default 10
	 * gives 11 one-second steps.
	 */
	public static int countdownStart = 10;
    /**
     * Shared by all instances: true from the first onCreate of a prompt until the countdown thread
     * ends, and exposed through isCreated.
     */
    private static boolean created = false;
    /** The running countdown, which an instance recreated while it runs answers through. */
    private static CountDownTask countDownTask;
	Button iAmDriverButton;
	/**
	 * usingMovement comes from the "autoStartMoveMent" preference and decides the third button's
	 * label.
	 */
	boolean gpsEnabled, usingMovement;
	/**
	 * Per instance: once broadcastMessage sets it, later answers from this instance are dropped.
	 */
	private boolean notificationSent = false;
	/**
	 * Non-null only after startLocationCheck, which tells onActivityResult to treat the result as
	 * the driver's confirmation rather than a movement-setting request.
	 */
	private CoarseLocationActivity locationTask = null;

	/**
	 * The broadcast is skipped if an answer was already sent, but the analytics event is logged on
	 * every call.
	 */
	final void sendAutoStartEvent() {
		logToFile(Log.INFO, "AutoStartActitivity", "Send start recording");
		broadcastMessage("Auto-Start");
    	Answers.getInstance().logCustom(new CustomEvent("AutoStart")
    			.putCustomAttribute("UserName", ParseHelper.getUserName()));
	}

	final void sendNotDrivingEvent() {
		logToFile(Log.INFO, "AutoStartActitivity", "Send not driver");
		broadcastMessage("notDriving");
    	Answers.getInstance().logCustom(new CustomEvent("NotDriving")
    			.putCustomAttribute("UserName", ParseHelper.getUserName()));
	}

	/**
	 * Synchronized because both the countdown thread and the UI thread can answer; checking and
	 * setting notificationSent under the instance lock lets at most one message per instance go
	 * out. Receivers get action "my-event-FromActivity" with the answer in the "message" extra.
	 */
	private synchronized void broadcastMessage(String msg) {
		if (notificationSent) {
			// Protection from sending the message twice
			logToFile(Log.INFO, "AutoStartActitivity", "Notification already sent. Ignoring: " + msg);
		} else {
			notificationSent = true;
			// Broadcast the user's answer to other components
			Intent intent = new Intent("my-event-FromActivity");
			intent.putExtra("message", msg);
			android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Its sendAutoStartEvent and finish calls act on the instance that created it, even when the
	 * buttons of a recreated instance hold it.
	 */
	class CountDownTask extends CancellableThread  {

		String buttonText;
		final AutoStartActitivity activity = AutoStartActitivity.this;
		
		public CountDownTask() {
			super("CountDown");
	    	// Chosen once, at construction, from gpsEnabled of the creating instance.
	    	buttonText= 
	         	 gpsEnabled ? 
	         	 getString(R.string.i_am_the_driver):
	         	 getString(R.string.i_am_the_driver_no_gps);
		}

	    @Override
	    public void doWork() {

	    	log(Log.INFO, "AutoStartActitivity", "Pending driver's confirmation...");

	    	// Each step sleeps first and then posts the new text, so the first value appears after
	    	// one second; cancellation is checked only at the top of each step.
	    	for (int i=countdownStart; i>=0; i--) {
	    		if (isCancelled()) break ;
	    		
	    		log(Log.DEBUG, "AutoStartActitivity", ""+i);
	    		
	    		// An interrupt is only logged; the loop goes on until isCancelled reports true.
	    		try {Thread.sleep(1000); } catch (InterruptedException e) {
					log(Log.INFO, "AutoStartActitivity", "Interrupted");
				};
	    		// Zero-pads single digits: i=7 gives "07", i=10 gives "10".
	    		final String countdownText = ""+(i<10 ? "0":"")+i;

	    		runOnUiThread(new CountdownUpdater(this, countdownText));
	    	}
	    	
	    	// Reaching here uncancelled means nobody answered, so the user is taken to be the
	    	// driver.
	    	if (!isCancelled()) {
	    		log(Log.INFO, "AutoStartActitivity", "User is probably the driver");
	    		sendAutoStartEvent();
    			AutoStartActitivity.this.finish();
	    	}

	    	// Runs whether cancelled or not, so the next detection starts a fresh prompt and the
	    	// notification is removed.
	    	created = false;
	    	cancelNotification();
	    	
	    }
	}

	/**
	 * Vibrates for 500 ms and plays the default notification sound once.
	 */
	private void playAlarm() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
        r.play();
	}

	private void showDrivingNotification() {
		// The id of the notification
		int notifyId = 10;
		
		// Id 10 must match the id that cancelNotification cancels; it is also reused as the
		// PendingIntent request code.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.app_name));
		mBuilder.setContentText(getString(R.string.driving_detected));
		mBuilder.setSmallIcon(R.drawable.go);
		mBuilder.setAutoCancel(true);
		Intent notificationIntent = new Intent();
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, notificationIntent, 0);
		mBuilder.setContentIntent(pendingIntent);
		
		// Build the notification and show it:
		notificationManager.notify(notifyId, mBuilder.build());
		log(Log.DEBUG, "AutoStartActitivity", "Notification sent");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Read before the countdown task is built, because its constructor reads gpsEnabled.
    	this.gpsEnabled = isGpsEnabled(this);
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        this.usingMovement = sharedPref.getBoolean("autoStartMoveMent", false);
    	
		logToFile(Log.INFO, "AutoStartActitivity", "onCreate ("+created+") - {gps="+this.gpsEnabled+", usingMovement="+this.usingMovement+"}");

    	Window win=getWindow();
    	// Asks the system to dismiss the keyguard so the prompt can appear over the lock screen.
    	win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        setContentView(R.layout.auto_start);
        
    	iAmDriverButton = (Button)findViewById(R.id.i_am_driver);
        Button notDriverButton = (Button)findViewById(R.id.not_driver);
        Button notInVehicleButton = (Button)findViewById(R.id.not_in_vehicle_button);

        // Use the same task, also in an instance recreated while the countdown runs
        CountDownTask cdtask = created ? countDownTask : new CountDownTask();
        
        // User answered it is the driver
        iAmDriverButton.setOnClickListener(new DriverClickListener(this, cdtask));

        // Not a driver....
        notDriverButton.setOnClickListener(new NotDriverClickListener(this, cdtask));

        // All three listeners get the same task, which is the stored running one when created is
        // set, so every button acts on the countdown that is actually running.
        notInVehicleButton.setOnClickListener(new NotInVehicleClickListener(this, cdtask));

	    // Without movement detection, the third button offers to improve detection instead.
	    if (!usingMovement) {
	    	notInVehicleButton.setText(R.string.improve_drive_detection);
	    }

	    // Only the first instance of a detection shows the notification, plays the alarm and
	    // starts the thread; a recreated instance just reattaches to the stored task.
	    if (!created) {
	    	created = true;
	    	countDownTask = cdtask;
			showDrivingNotification();
			playAlarm();

            cdtask.start(); 
        } else {
    		logToFile(Log.WARN, "AutoStartActitivity", "onCreate was called twice!");
        }

    }

	@Override
	protected void onPause() {
		super.onPause();
		log(Log.DEBUG, "AutoStartActitivity", "onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();
		log(Log.DEBUG, "AutoStartActitivity", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		log(Log.DEBUG, "AutoStartActitivity", "onStop");
	}

	private void cancelNotification() {
		log(Log.DEBUG, "AutoStartActitivity", "Canceling Notification");
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id as in showDrivingNotification.
		notificationManager.cancel(10);
	}

	/**
	 * True while a countdown started by onCreate has not yet ended.
	 */
	public static boolean isCreated() {
		return created;
	}

	/**
	 * Marks the driver path: onActivityResult checks locationTask against null to choose its
	 * branch.
	 */
	final void startLocationCheck() {
		locationTask = new CoarseLocationActivity(this, true, true);
		locationTask.startTracking();
	}

	/**
	 * Request code 20 must match the case in onActivityResult; "needGPS" passes whether GPS was on
	 * when this instance was created.
	 */
	final void startLocationActivity() {
		// The result is handled in onActivityResult
		Intent i = new Intent(this, KarzLocationUtilCoarseActivity.class);
		i.putExtra("needGPS", gpsEnabled);
		log(Log.INFO, "AutoStartActitivity", "AutoStartActitivity: startActivityForResult(KarzLocationUtilCoarse)");
		startActivityForResult(i, 20);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onActivityResult()", Integer.toString(resultCode));
		switch (requestCode) {
		case 20:
			// With locationTask set, the user already claimed to be the driver, so the start
			// answer is sent after either result. Without it the request came from the
			// movement-setting flow, where OK turns on movement-based auto-start.
			if (locationTask != null) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					logInfo("REQUEST_LOCATION: OK");
					// Make sure GPS is up before we start recording
					for (int i=0; i < 20; i++) {
						// Polls up to 20 times; each check that finds GPS off sleeps 100 ms, so
						// the wait is at most about 2 seconds.
						if (!isGpsEnabled(this)) {
							log(Log.DEBUG, "AutoStartActitivity", "GPS not ready waiting...");
							// Wait some more for GPS to comply
							try {Thread.sleep(100);} catch (InterruptedException e) {}
						}
					}
					break;
				case Activity.RESULT_CANCELED:
					logInfo("REQUEST_LOCATION: RESULT_CANCELED");
					break;
				}
				// User is the driver
				sendAutoStartEvent();
			} else {
				switch (resultCode) {
				case Activity.RESULT_OK:
					logInfo("REQUEST_LOCATION: OK");
					SettingsActivity.MovementSettings.saveAutoStartMoveMent(this, true, "AutoEnableMovement");
					Toast.makeText(this, R.string.driver_accepted_settings, Toast.LENGTH_LONG).show();
					break;
				case Activity.RESULT_CANCELED:
					logInfo("REQUEST_LOCATION: RESULT_CANCELED");
					break;
				}
			}
			break;
		}

		// Every path, including unknown request codes, stops any tracking and closes the activity.
		if (locationTask != null) {
			locationTask.stopTracking();
		}
		AutoStartActitivity.this.finish();
	}

}
