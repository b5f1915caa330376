/*
 * Runs one recording session. Every sample line goes both to three session-wide CSV files and to
 * the current TripFragment, which is replaced by a new numbered fragment every 30 seconds so the
 * data is uploaded in slices. start checks for the needed sensors, opens the files, writes
 * headers, saves a Trip object to Parse and starts the first fragment with that trip as owner.
 * stop closes the files, stops the last fragment, stores the end time and length on the trip, zips
 * the session files into data.zip and logs an analytics event. TripRecorder reads the recording
 * and stopping flags to decide which calls to allow.
 */
package io.elnenia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.IOException;

import io.elnenia.config.SupportConfig;
import io.elnenia.Utils.KarzUtils;

public class TripSession implements SupportConfig {
    private Context context;
    private String logTag = "KarzSession";
    private boolean recording = false;
    private boolean stopping = false;
    private long startTime;

    private DataFile gyroFile;
    private DataFile accelFile;
    private DataFile locFile;
    private TripFragment sensorReader;
    private ParseObject trip;
    private int fragmentCount = 0;

    public TripSession(String name, Context context) {
        this.context = context;
        // A null or empty name falls back to "N", which gives NGYRO.csv, NLACC.csv and NLOC.csv.
        if (name == null || name.equals("")) {
            name = "N";
        }
        gyroFile = new DataFile(KarzUtils.getAppDir() + name + "GYRO.csv", (name + "GYRO.csv"));
        accelFile = new DataFile(KarzUtils.getAppDir() + name + "LACC.csv", (name + "LACC.csv"));
        locFile = new DataFile(KarzUtils.getAppDir() + name + "LOC.csv", (name + "LOC.csv"));
        // The first fragment is number 1; fragmentCount counts fragments.
        sensorReader = new TripFragment(++fragmentCount, context);
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isStopping() {
        return stopping;
    }

    public boolean start(ParseObject whomAgainst, String conversationName, ParseUser user) {
        boolean started = false;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Sensors are required only when the build fingerprint does not start with "generic". The
        // sensor fields below are skipped under the same condition, so a null sensor is never
        // read.
        if (Build.FINGERPRINT.startsWith("generic")
                || (accelSensor != null && gyroSensor != null)) {
            startTime = System.currentTimeMillis();
            recording = gyroFile.open() && accelFile.open() && locFile.open();
            if (recording) {
                accelFile.write("timestampApp,eventAge,accuracy,x,y,z,pitch,roll,yaw\n");
                gyroFile.write("timestampApp,eventAge,accuracy,x,y,z\n");
                locFile.write("timestampApp,timestampProvider,provider,accuracy,hasAccuracy,latitude,longitude,altitude,hasAltitude,bearing,hasBearing,speed,hasSpeed\n");
            }
            trip = new ParseObject("Trip");
            trip.put("onBehalf", whomAgainst);
            trip.put("startAt", startTime);
            // endAt equals startAt and sessionLength is 0 until stop overwrites them.
            trip.put("endAt", startTime);
            trip.put("appVersion", 210);
            trip.put("device", Build.MODEL + " " + Build.VERSION.RELEASE);
            trip.put("tag", conversationName);
            trip.put("sessionLength", 0);
            trip.put("user", user.getUsername());
            trip.put("device", Build.MODEL + " " + Build.VERSION.RELEASE);
            if (!Build.FINGERPRINT.startsWith("generic")) {
                trip.put("accName", accelSensor.getName());
                trip.put("accResolution", accelSensor.getResolution());
                trip.put("accVendor", accelSensor.getVendor());
                trip.put("accVersion", accelSensor.getVersion());
                trip.put("gyroName", gyroSensor.getName());
                trip.put("gyroResolution", gyroSensor.getResolution());
                trip.put("gyroVendor", gyroSensor.getVendor());
                trip.put("gyroVersion", gyroSensor.getVersion());
            }
            try {
                if (!Build.FINGERPRINT.startsWith("generic")) {
                    trip.put("gyroMaxRange", gyroSensor.getMaximumRange());
                    trip.put("accMaxRange", accelSensor.getMaximumRange());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Blocking save; if it fails, the error is printed and reported, and recording
                // still goes on with this trip object as the fragment owner.
                trip.save();
            } catch (ParseException e) {
                e.printStackTrace();
                KarzUtils.reportError(e, "parse_save");
            }

            sensorReader.start(trip);
            // The result reflects only the session files; the fragment's own start result is not
            // checked.
            started = recording;
        } else {
            KarzUtils.logInfo("Did not find sensors managers, failed to start!");
        }
        return started;
    }

    /**
     * Stops the recording of information
     */
    public void stop() {
        // stopping is true only while this method runs, and it does its saves and zip
        // synchronously.
        stopping = true;

        gyroFile.close();
        accelFile.close();
        locFile.close();

        // The fragment's upload runs in the background, so it may finish after this method
        // returns.
        sensorReader.stop();
        trip.remove("endAt");
        trip.remove("sessionLength");
        trip.put("endAt", System.currentTimeMillis());
        // Whole seconds by integer division, so 95,400 ms gives 95.
        trip.put("sessionLength", (elapsedMillis() / 1000));
        try {
            trip.save();
        } catch (ParseException e) {
            KarzUtils.reportError(e, "parse");
        }

        String[] files = new String[]{accelFile.getPath(), gyroFile.getPath(), locFile.getPath()};
        try {
            // Every session zips to the same data.zip path in the app directory.
            KarzUtils.zipFiles(files, KarzUtils.getAppDir() + "data.zip");
        } catch (IOException e) {
            e.printStackTrace();
        }

        stopping = false;
        recording = false;

        Answers.getInstance().logCustom(new CustomEvent("TripRecorded")
                .putCustomAttribute("UserName", ParseHelper.getUserName())
                .putCustomAttribute("SessionLength", elapsedMillis() / 1000)
                .putCustomAttribute("EndTime", KarzUtils.formatDuration(System.currentTimeMillis())));
    }

    /**
     * Writes a new line with the data in the sample
     *
     * @param sampleTag The type of sample
     * @param line      The string holding the data
     */
    public void writeSample(final int sampleTag, String line) {
        // switch files if needed
        if ((System.currentTimeMillis() - sensorReader.getStartTime()) > 30000L) {
            // Rollover happens only when a sample arrives. A fragment started at t=0 ends with the
            // first sample after t=30000 ms, for example at t=30001, and fragment 2 then starts on
            // the same trip.
            sensorReader.stop();
            sensorReader = new TripFragment(++fragmentCount, context);
            sensorReader.start(trip);
        }

        // Unknown tags are ignored here, though they can still trigger the rollover above.
        switch (sampleTag) {
            case Sensor.TYPE_GYROSCOPE:
                sensorReader.writeSensorLine(sampleTag, line);
                gyroFile.write(line);
                break;

            case Sensor.TYPE_LINEAR_ACCELERATION:
                sensorReader.writeSensorLine(sampleTag, line);
                accelFile.write(line);
                break;

            // Location lines arrive under this tag value and go to both location files.
            case 13121973:
                sensorReader.writeLocationLine(line);
                locFile.write(line);
                break;
        }
    }

    /**
     * Returns the current trip duration
     *
     * @return The number of milliseconds since the trip started
     */
    public long elapsedMillis() {
        // Counts from the session start, not from the current fragment's start.
        return System.currentTimeMillis() - startTime;
    }
}
