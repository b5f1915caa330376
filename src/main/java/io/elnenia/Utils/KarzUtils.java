/*
 * Static helpers for files in the karz directory on external storage, runtime permissions, bitmap
 * cropping, logging, notifications and toasts, distance and duration text, Wi-Fi, GPS and network
 * state, and a mail intent. log() is the common sink: levels below INFO go to Log.d and the rest
 * to Crashlytics, and logToFile, reportError and most other helpers route through it.
 * exportLogToFile dumps logcat into a timestamped file under getAppDir() and zips it with the
 * development log file via zipFiles. None of the writers create the directory themselves;
 * createAppDir does that. trimPending is the only mutable static state.
 */
package io.elnenia.Utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.elnenia.ParseApplication;
import io.elnenia.R;
import io.elnenia.config.SupportConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KarzUtils implements SupportConfig {
    /**
     * Cleared by the first logToFile call in development mode, so logToFile calls trimLogFile at
     * most once while the class stays loaded.
     */
    private static boolean trimPending = true;

    /**
     * Returns the app directory on external storage, ending with a separator.
     */
    public static String getAppDir() {
        return Environment.getExternalStorageDirectory() + File.separator + "karz" + File.separator;
    }

    /**
     * Writes a flat zip, truncating any existing file at zipFileName; an empty array gives a zip
     * with no entries. If a source cannot be opened, the outer finally still closes the zip stream
     * before the exception propagates.
     */
    public static void zipFiles(String[] files, String zipFileName) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFileName)));
        try {
            byte data[] = new byte[1024];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 1024);

                try {
                    String temp = files[i];
                    // Entries keep only the text after the last "/", e.g. "/sdcard/karz/123.log"
                    // becomes "123.log"; a name without "/" is used whole, and two sources with
                    // the same base name make putNextEntry throw a ZipException.
                    ZipEntry entry = new ZipEntry(temp.substring(temp.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // read may return fewer than 1024 chars, so only count bytes are written each
                    // pass.
                    while ((count = origin.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Closed per file even when the copy fails, so one bad source does not leave
                    // its stream open.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Example: 3725 s gives 1:02:05. Hours are taken modulo 24, so whole days are dropped (90000
     * s, 25 h, prints 1:00:00), and hours are not zero-padded.
     */
    public static String formatDuration(long totalSeconds) {
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = (totalSeconds / 3600) % 24;

        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Checks if the requested file exists in the app directory
     */
    public static boolean appFileExists(String filename) {
        boolean ret = false;
        // Any exception here is logged and the method answers false.
        try {
            if (new File(getAppDir(), filename).exists()) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo(e.getMessage());
        }

        return ret;
    }

    public static boolean createAppDir() {
        // Already existing counts as success; only a failed mkdirs returns false.
        boolean result = true;
        File appDir = new File(getAppDir());
        if (!appDir.exists()) {
            result = appDir.mkdirs();

            if (!result) {
                // The exception carries only the external storage state, and Crashlytics receives
                // it under this key name.
                reportError(new Exception("state: " + Environment.getExternalStorageState()), "failed_to_create_directory");
            }
        }

        return result;
    }

    /**
     * Returns true only when every permission is already granted; on false the system dialog has
     * been started and the answer comes later to the activity's permission result callback under
     * requestCode.
     */
    public static boolean requestPermissions(Activity activity, String[] permBeingRequested, int requestCode) {
        String[] perms = filterDeniedPermissions(activity.getApplicationContext(), permBeingRequested);
        if (perms.length > 0) {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        } else {
            logInfo("All requested perms granted!");
        }

        return perms.length == 0;
    }

    /**
     * Keeps input order and returns only permissions not yet granted; an empty input gives an
     * empty array.
     */
    public static String[] filterDeniedPermissions(Context context, String[] perms) {
        List<String> permsToRequest = new ArrayList<>();

        for (int i = 0; i < perms.length; i++) {
            String perm = perms[i];
            int permState = ContextCompat.checkSelfPermission(context, perm);

            if (permState == PackageManager.PERMISSION_GRANTED) {//it seems that the perm was grated in the past
                log(Log.INFO, "Karz", "Current perms for" + perms[i] + " - granted");
            } else {//permission is not granted yet - we need to add it to the request
                log(Log.INFO, "Karz", "Current perms for" + perms[i] + " - denied");
                permsToRequest.add(perms[i]);
            }
        }

        return permsToRequest.size() > 0 ? permsToRequest.toArray(new String[permsToRequest.size()]) : new String[0];
    }

    /**
     * Scales the source so that it covers width x height and crops the centred part.
     */
    public static Bitmap cropToFit(Bitmap source, int width, int height) {
        // Scales by the larger of the two ratios so both sides cover the target, then crops the
        // overflow equally from each side. Example: 400x200 into 100x100 gives xScale 0.25 and
        // yScale 0.5, so the else branch scales to 200x100 and crops from startX 50.
        float sourceWidth = source.getWidth();
        float sourceHeight = source.getHeight();
        float xScale = (float) width / sourceWidth;
        float yScale = (float) height / sourceHeight;

        float scaleToUse;
        float scaledWidth;
        float scaledHeight;
        int startY = 0;
        int startX = 0;

        // Equal ratios take the else branch, where startX works out to 0.
        if (xScale > yScale) {
            scaleToUse = xScale;
            scaledWidth = (float) width;
            scaledHeight = sourceHeight * scaleToUse;
            startY = (int) ((scaledHeight - height) / 2);
        } else {
            scaleToUse = yScale;
            scaledWidth = sourceWidth * scaleToUse;
            scaledHeight = (float) height;
            startX = (int) ((scaledWidth - width) / 2);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, (int) scaledWidth, (int) scaledHeight, true);
        return Bitmap.createBitmap(scaledBitmap, startX, startY, width, height);
    }

    /**
     * Returns null when decoding or cropping fails.
     */
    public static Bitmap loadScaledBitmap(Context context, int imgResId, int width, int height) {
        Bitmap scaledForCard = null;
        try {
            try {
                // With a null context this line throws NullPointerException, which the Exception
                // branch catches; its null check then skips the toast and null is returned.
                Bitmap original = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), imgResId));
                scaledForCard = cropToFit(original, width, height);
            } catch (OutOfMemoryError e) {
                if (context != null) {
                    Toast.makeText(context, "Not enough memory to display an image...Sorry!", Toast.LENGTH_LONG).show();
                }
                log(Log.INFO, "Karz", "Exception=" + e.getCause() + " " + e.getMessage());
                Crashlytics.logException(e);
            } catch (Exception e) {
                if (context != null) {
                    Toast.makeText(context, "There was a problem to display an image...Report submitted!", Toast.LENGTH_LONG).show();
                }
                log(Log.INFO, "Karz", "Exception=" + e.getCause() + " " + e.getMessage());
                Crashlytics.logException(e);
            }
        } catch (Throwable ignore) {
            // any failure while reporting is swallowed; the caller just gets what was loaded
        }
        return scaledForCard;
    }

    public static void logInfo(String info) {
        log(Log.INFO, "Karz", info);
    }

    /**
     * Only VERBOSE and DEBUG are below INFO, and both are printed with Log.d whatever their level;
     * INFO and above go to Crashlytics with their own level.
     */
    public static void log(int logLevel, String tag, String msg) {
        if (logLevel < Log.INFO) {
            Log.d(tag, msg);
        } else {
            Crashlytics.log(logLevel, tag, msg);
        }
    }

    /**
     * Logs like log() and additionally appends the message to the log file.
     *
     * @deprecated use log()
     */
    @Deprecated
    public synchronized static void logToFile(int logLevel, String tag, String msg) {
        // always log to default log first to make sure we see them
        log(logLevel, tag, msg);

        // log to file only in development mode
        if (ParseApplication.isDevelopment()) {
            // The flag is cleared before trimming because trimLogFile calls back into logToFile;
            // clearing it afterwards would recurse without end.
            if (trimPending) {
                trimPending = false;
                trimLogFile();
            }

            try {
                // Opened in append mode and closed on every call; each line is the Date text, tag
                // and message separated by tabs. The method is synchronized on the class, so
                // concurrent appends do not interleave.
                BufferedWriter logWriter = new BufferedWriter(new FileWriter(getLogFilePath(), true));
                logWriter.write(new Date(System.currentTimeMillis()) + "\t" + tag + "\t" + msg);
                logWriter.newLine();
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                log(Log.WARN, "Karz", "Failed to append to ext file!");
            }
        }
    }

    /**
     * Deletes the log file once it is larger than 5MB
     */
    public static void trimLogFile() {
        // length() is 0 for a missing file, so a missing log falls into the else branch.
        File logFile = new File(getLogFilePath());

        // 5 * 1024 * 1024 is 5242880 bytes; the whole file is deleted rather than shortened.
        if (logFile.length() > 5 * 1024 * 1024) { // 5MB
            new File(getLogFilePath()).delete();
        } else {
            // In development mode this message goes straight back into the log file being checked.
            logToFile(Log.DEBUG, "Karz", "File is not big enough. Not deleting");
        }
    }

    private static String getLogFilePath() {
        return getAppDir() + "auto_start.log";
    }

    /**
     * Logs the message at WARN, stores it as a Crashlytics custom string under customKeyName, then
     * records the exception as non-fatal.
     */
    public static void reportError(Exception e, String customKeyName) {
        log(Log.WARN, "Karz", e.getMessage());
        Crashlytics.setString(customKeyName, e.getMessage());

        try {
            // The throw is caught at once, so e2 is e itself and reaches logException unchanged;
            // nothing leaves this method.
            throw e;
        } catch (Exception e2) {
            Crashlytics.logException(e2);
        }
    }

    /**
     * Posting to the main looper shows the toast on the UI thread whichever thread calls this;
     * duration goes to Toast unchanged.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).
                post(new ToastRunnable(context, message, duration));
    }

    public static String formatDistance(int distance_meters, Context context) {
        // An int at scale 1 is exact, e.g. 1534 becomes 1534.0.
        BigDecimal bd = new BigDecimal(distance_meters).
                setScale(1, RoundingMode.HALF_UP);
        double distMeters = bd.doubleValue();

        // Strictly above 1000, so exactly 1000 m still prints in metres.
        if (distMeters > 1000) {
            // 0.001f is a float widened to double, so the product carries a tiny error that the
            // one-decimal HALF_UP rounding absorbs: 1534 m gives 1.534000072... and then 1.5 with
            // the km string.
            BigDecimal roundedKm = new BigDecimal(distMeters * 0.001f).
                    setScale(1, RoundingMode.HALF_UP);

            return Double.toString(roundedKm.doubleValue()) + " " + context.getString(R.string.km);
        }

        return Double.toString(distMeters) + " " + context.getString(R.string.m);
    }

    /**
     * Always reports miles with no metre fallback. Example: 1609 m is about 1.609 km, times 0.621
     * gives 0.9992, which rounds to 1.0; 50 m gives 0.031 and prints 0.0.
     */
    public static String formatDistanceMiles(int distance_meters, Context context) {
        BigDecimal bd = new BigDecimal(distance_meters)
                .setScale(1, RoundingMode.HALF_UP);
        double distKM = bd.doubleValue() * 0.001f;
        double distMi = milesFromKm(distKM);

        BigDecimal roundedMiles = new BigDecimal(distMi)
                    .setScale(1, RoundingMode.HALF_UP);
        return Double.toString(roundedMiles.doubleValue()) + " " + context.getString(R.string.miles);
    }

    public static void showNotification(Context context, String text, String title, int ID) {
        // No click intent, so the other overload attaches an empty Intent.
        showNotification(context, text, title, ID, null);
    }

    public static void showNotification(Context context, String text, String title,
                                        int ID, Intent intentToOpenOnClick) {
        // Every notification uses request code 0 with FLAG_CANCEL_CURRENT, so an existing
        // PendingIntent for an equal intent is cancelled and replaced by this one.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.karz_icon_small)
                .setColor(Color.WHITE)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intentToOpenOnClick != null ? intentToOpenOnClick : new Intent(), PendingIntent.FLAG_CANCEL_CURRENT)).build();

        // Posting again under the same ID updates the notification without sounding or vibrating a
        // second time.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID identifies the notification, so a later call with the same ID replaces this one
        // instead of adding another.
        notificationManager.notify(ID, notification);
    }

    public static boolean isBelowMarshmallow() {
        // True for API levels below 23, before runtime permission requests exist.
        return !(Build.VERSION.SDK_INT >= (Build.VERSION_CODES.M));
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked; network location being on does not count.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns whether Wi-Fi is currently enabled.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        return wifiManager.isWifiEnabled();
    }

    /**
     * Turns Wi-Fi on or off.
     */
    public static void setWifiEnabled(Context context, boolean enabledFlag) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The returned success flag is ignored, and the state can change after this returns, which
        // is what waitForWifiState polls for.
        wifiManager.setWifiEnabled(enabledFlag);
    }


    /**
     * Polls until Wi-Fi reaches the target state.
     * If returns false, the state was not reached within the provided timeout_ms
     */
    public static boolean waitForWifiState(Context context, boolean targetState, int timeout_ms) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int timeSpent = 0;
        int pollingInterval = 250;
        boolean targetReached;

        // check if the state was reached
        while ((timeSpent <= timeout_ms) && ((wifiManager.isWifiEnabled() ^ targetState))) {
            try {
                // An interrupt is swallowed and still counted as a full interval.
                Thread.sleep(pollingInterval);
            } catch (InterruptedException ignore) {
            }
            timeSpent += pollingInterval;
        }

        // The state is read once more because the loop may have ended on timeout.
        targetReached = !(wifiManager.isWifiEnabled() ^ targetState);

        // A timeout of 0 still sleeps once, leaving timeSpent at exactly 250, so that failure is
        // not logged.
        if (!targetReached && timeSpent > pollingInterval) {
            // we spent more than one polling interval
            logToFile(Log.WARN, "Karz", "Timeout waiting for Wifi state: " + targetState);
        }

        return targetReached;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only for an active network that is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns the zip on success, the plain .log if zipping fails, and null if reading logcat or
     * writing the file fails.
     */
    public static File exportLogToFile() {
        Process process;
        File logFile = null;
        InputStreamReader reader = null;
        FileWriter writer = null;

        log(Log.INFO, "exportLogToFile", "Start exporting...");

        // Named by the current time in milliseconds, so repeated exports do not overwrite each
        // other.
        logFile = new File(getAppDir() + System.currentTimeMillis() + ".log"); // to export

        try {
            // -d makes logcat dump the current buffer and exit, so the read loop below reaches end
            // of stream.
            process = Runtime.getRuntime().exec("logcat -d -v time");

            reader = new InputStreamReader(process.getInputStream());
            writer = new FileWriter(logFile);
            // This fixed header is written with no newline after it, so the first logcat line
            // follows on the same line.
            writer.write("#### Version: 1.1.210".toCharArray());

            char[] buffer = new char[10000];

            do {
                int n = reader.read(buffer, 0, buffer.length);
                // -1 marks the end of logcat's output.
                if (n == -1)
                    break;

                writer.write(buffer, 0, n);
            } while (true);

            reader.close();
            writer.close();
        } catch (IOException e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
            e.printStackTrace();
            return null;
        }
        log(Log.INFO, "exportLogToFile", "Done. " + logFile.length() + "bytes");

        try {
            File logFileZip = new File(logFile.getAbsolutePath() + ".zip");

            // The development log file is added to the archive only if it exists.
            if (new File(getLogFilePath()).exists()) {
                zipFiles(new String[]{logFile.getAbsolutePath(), getLogFilePath()}, logFileZip.getAbsolutePath());
            } else {
                zipFiles(new String[]{logFile.getAbsolutePath()}, logFileZip.getAbsolutePath());
            }
            // The plain log is deleted only after zipFiles succeeds; on IOException the method
            // falls through and returns it unzipped.
            logFile.delete();
            logFile = logFileZip;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return logFile;
    }

    /**
     * Starts intent that will allow to creates email with attachment. Will not send itself.
     */
    public static boolean sendEmail(String[] cc, String subj, String message, File filePath, Activity activity) {
        // Builds and launches a mail intent; nothing is sent here. true means only that a mail app
        // was started.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        // The cc array is passed as EXTRA_EMAIL, which fills the recipient list.
        intent.putExtra(Intent.EXTRA_EMAIL, cc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        if (filePath != null) {
            log(Log.INFO, "exportLogToFile", "Done. " + filePath.getAbsolutePath());
            Uri uri = Uri.fromFile(filePath);
            //attaching file to the intent
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The absolute path also travels as a custom extra alongside the stream Uri.
            intent.putExtra("attached_file", filePath.getAbsolutePath());
        }

        try {
            // Request code 30 identifies the result in the activity's onActivityResult.
            activity.startActivityForResult(intent, 30);
            logInfo("Email sent.");
            return true;
        } catch (ActivityNotFoundException e) {
            // cannot send email for some reason
            Toast.makeText(activity, "There is no email client installed", Toast.LENGTH_SHORT).show();
            log(Log.WARN, "Karz", "There is no email client installed: " + e.getMessage());
        }

        return false;
    }

    /**
     * Converts kilometres to miles.
     */
    public static double milesFromKm(double distanceKm) {
        // Example: 10 km gives 6.21 miles.
        return 0.621 * distanceKm;
    }
}
