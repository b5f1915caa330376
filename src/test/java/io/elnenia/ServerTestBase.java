/*
 * Holds the helpers the server tests share: the application, a fresh signed-up user, motion
 * sensors, waiting on the main looper and pausing AsyncTasks. Its @After clears the static
 * singletons, ParseHelper's instance, LocalBroadcastManager's instance and the Parse SDK state, so
 * a test starts without what the previous one left. JUnit runs this after the subclasses' own
 * @After methods.
 */
package io.elnenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared set-up for tests that run the app against the local Parse server (server/up.sh).
 * Robolectric creates ParseApplication, which initializes Parse, before every test.
 */
public abstract class ServerTestBase {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs up a fresh user through the SDK, with a name no other test uses. */
    protected static ParseUser signUpUser() throws Exception {
        ParseUser user = new ParseUser();
        // nanoTime gives each sign-up in the run its own name, so the server never rejects a
        // duplicate.
        String name = "u" + System.nanoTime();
        user.setUsername(name);
        user.setPassword("secret123");
        user.setEmail(name + "@example.com");
        // signUp blocks on the server and leaves this user signed in as the current user.
        user.signUp();
        return user;
    }

    /** The motion sensors that MainActivity checks for. */
    protected static final int[] MOTION_SENSORS = {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD};

    /** Gives the phone these sensors, with a name and vendor as a phone's have (a trip stores them). */
    protected static void addSensors(int... types) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            Sensor sensor = ShadowSensor.newInstance(type);
            // Fields set by reflection because Robolectric's new sensor has neither a name nor a
            // vendor.
            ReflectionHelpers.setField(sensor, "mName", "sensor " + type);
            ReflectionHelpers.setField(sensor, "mVendor", "vendor");
            shadowOf(sensors).addSensor(sensor);
        }
    }

    /** Runs the main looper until the condition holds, for real background work such as AsyncTasks. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline; past it, the assertion fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // Each pass runs the tasks due on the main looper, where background work posts its
            // results, then sleeps 20 ms so that work can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle, so tasks posted in the pass that met the condition also run before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background loads (AsyncTasks) wait until the test runs them. */
    protected static PausedExecutorService pauseLoads() {
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTasks queue on this executor and run only when the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    @After
    public void resetParse() throws Exception {
        Field instance = ParseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling ParseHelper's static instance makes the next test build a new one.
        instance.set(null, null);
        // LocalBroadcastManager is a static too: a fresh one, so nothing a test left behind hears the next.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Resets the Parse SDK's static state.
        ParseTestReset.reset();
    }
}
