/*
 * Records one slice of a trip into three numbered CSV files in the app directory: gyroscope,
 * linear acceleration and location. start opens the files, writes their header rows and registers
 * for a single reading from sensorTypes[4]. TripSession then feeds lines through writeSensorLine
 * and writeLocationLine. stop hands the work to StopTask, which closes, zips and deletes the
 * files, uploads the zip and saves a TripData object that points at the owning trip. start must
 * come before any write or stop, since the writers exist only once the files are open.
 */
package io.elnenia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.Log;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.IOException;

import io.elnenia.config.SupportConfig;
import io.elnenia.Utils.KarzUtils;

/**
 * Records one numbered fragment of a trip's sensor and location data,
 * which is zipped and uploaded when the fragment is stopped.
 */
public class TripFragment implements SensorEventListener, SupportConfig {
    /**
     * True only when all three files opened; uploadTrip sets it back to false once it gets past
     * the zip step.
     */
    private boolean recording;
    private final String logTag = "KarzFragment";
    private Integer sequence;
    /**
     * Holds -1 until the one-shot sensor reading arrives; whatever value it has when the upload
     * runs goes into the TripData record.
     */
    private int temperature = -1;
    private SensorManager sensorManager;
    private ParseObject owner;
    private DataFile gyroFile;
    private DataFile laccFile;
    private DataFile locFile;
    private Context context;
    private ParseObject tripData;
    private long startTime;

    public TripFragment(final int sequence, Context context) {
        this.sequence = sequence;
        this.context = context;
        // File names carry the sequence; for example, sequence 3 gives 3.GYRO.csv, 3.LACC.csv and
        // 3.LOC.csv, so fragments in one session do not share files.
        gyroFile = new DataFile(KarzUtils.getAppDir() + sequence + ".GYRO.csv", (sequence + ".GYRO.csv"));
        laccFile = new DataFile(KarzUtils.getAppDir() + sequence + ".LACC.csv", (sequence + ".LACC.csv"));
        locFile = new DataFile(KarzUtils.getAppDir() + sequence + ".LOC.csv", (sequence + ".LOC.csv"));
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean start(ParseObject owner) {
        startTime = System.currentTimeMillis();

        // Short-circuit: if the gyro file fails to open, the other two are not opened and no
        // headers are written.
        recording = gyroFile.open() && laccFile.open() && locFile.open();
        if (recording) {
            laccFile.write("timestampApp,eventAge,accuracy,x,y,z,pitch,roll,yaw\n");
            gyroFile.write("timestampApp,eventAge,accuracy,x,y,z\n");
            locFile.write("timestampApp,timestampProvider,provider,accuracy,hasAccuracy,latitude,longitude,altitude,hasAltitude,bearing,hasBearing,speed,hasSpeed\n");
        }
        this.owner = owner;
        // Listens for one event from the configured sensor type; onSensorChanged unregisters after
        // the first value.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(sensorTypes[4]), SensorManager.SENSOR_DELAY_NORMAL);
        return recording;
    }

    /**
     * Stop the recording
     */
    public void stop() {
        KarzUtils.log(Log.INFO, logTag, "Stopping Fragment");
        // The upload runs on an AsyncTask, so stop returns before the files are closed and zipped.
        new StopTask().execute();

        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Keeps the first value of the first event, rounded, so 21.6 becomes 22; unregistering
        // stops later events from arriving.
        temperature = Math.round(event.values[0]);
        sensorManager.unregisterListener(this);
        KarzUtils.logInfo("onSensorChanged=" + temperature);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        KarzUtils.logInfo("onAccuracyChanged=" + accuracy);
    }

    /**
     * write sensor measurement to sensor file, as csv line
     *
     * @param sensorType type of sensor API, like GYRO
     * @param line       the csv line to write.
     */
    public void writeSensorLine(int sensorType, String line) {
        // Lines for any other sensor type are dropped without notice.
        switch (sensorType) {
            case Sensor.TYPE_GYROSCOPE:
                gyroFile.write(line);
                break;

            case Sensor.TYPE_LINEAR_ACCELERATION:
                laccFile.write(line);
                break;
        }
    }

    /**
     * Write Location line to file
     *
     * @param line the location line to write
     */
    public void writeLocationLine(String line) {
        locFile.write(line);
    }

    class StopTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread, so the blocking zip and upload do not stall the UI.
            return uploadTrip(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPreExecute() {
            KarzUtils.log(Log.DEBUG, "StopAsync", "On pre Execute......");
        }


        protected void updateProgress(Integer... values) {
        }

        protected void showResult(String result) {
        }

        /**
         * Files are closed before zipping so buffered text reaches disk, and deleted only after
         * zipping. A zip failure keeps the csv files and uploads nothing.
         */
        protected String uploadTrip(Void... params) {
            KarzUtils.log(Log.DEBUG, "StopAsync", "Fragment#" + sequence + "in background");
            tripData = new ParseObject("TripData");
            tripData.put("startAt", startTime);
            tripData.put("owner", owner);
            tripData.put("sequence", sequence);
            // endAt is taken here, when the background task runs, not at the moment stop was
            // called.
            tripData.put("endAt", System.currentTimeMillis());
            tripData.put("temperature", temperature);
            gyroFile.close();
            laccFile.close();
            locFile.close();
            String zipName = sequence + ".fragment.zip";
            String[] files = new String[]{laccFile.getPath(), gyroFile.getPath(), locFile.getPath()};
            try {
                KarzUtils.zipFiles(files, KarzUtils.getAppDir() + zipName);
            } catch (IOException e) {
                e.printStackTrace();
                return "Zip failed"; /* The csv files stay in the app directory */
            }
            // Reached only after a successful zip, so the CSV data is already in the zip when its
            // files are deleted.
            gyroFile.delete();
            laccFile.delete();
            locFile.delete();

            ParseFile zipFile = ParseHelper.uploadFile(zipName);
            if (zipFile != null) { /* A failed upload keeps the zip in the app directory */
                tripData.put("Data", zipFile);
                // Saved asynchronously; the method returns without waiting for the save to finish.
                tripData.saveInBackground();
            }
            recording = false;
            return "You are at PostExecute";
        }
    }
}
