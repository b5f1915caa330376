/*
 * Front end for one TripSession, which the rest of the app drives through it. start refuses, with
 * a toast, while a session is stopping or when the app directory cannot be created, and otherwise
 * starts the session. writeSample and getSession pass through only while the session is recording.
 */
package io.elnenia;

import android.content.Context;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseUser;

import io.elnenia.config.SupportConfig;
import io.elnenia.Utils.KarzUtils;

public class TripRecorder implements SupportConfig {
    private final String logTag = "KarzRecorder";
    private Context context;
    private ParseUser user;
    private TripSession tripSession;

    public TripRecorder(Context context, String conversationName, ParseUser user) {
        this.context = context;
        this.user = user;
        // The conversation name fixes the session's file names here; the name given to start is
        // only stored as the trip's tag.
        tripSession = new TripSession(conversationName, this.context);
    }

    public boolean isRunning() {
        return tripSession != null && tripSession.isRecording();
    }

    public boolean isStopping() {
        return tripSession != null && tripSession.isStopping();
    }

    public boolean start(ParseObject whomAgainst, String conversationName) {
        // Stays true when a session is already running, so a second start reports success after
        // its "Already started" toast.
        boolean started = true;
        if (!isRunning()) {
            if (!isStopping()) {
                if (KarzUtils.createAppDir()) {
                    started = tripSession.start(whomAgainst, conversationName, user);
                } else {
                    KarzUtils.showToast(context, "Problem with creating Karz directory", Toast.LENGTH_LONG);
                    started = false;
                }
            } else {
                KarzUtils.showToast(context, "Stopping, try latter", Toast.LENGTH_SHORT);
                started = false;
            }
        } else {
            KarzUtils.showToast(context, "Already started", Toast.LENGTH_SHORT);
        }
        return started;
    }

    public void stop() {
        if (isRunning()) {
            tripSession.stop();
        }
    }

    public void writeSample(int sensorType, String line) {
        if ((isRunning()) && !isStopping()) {
            tripSession.writeSample(sensorType, line);
        }
    }

    public TripSession getSession() {
        return isRunning() ? tripSession : null;
    }
}
