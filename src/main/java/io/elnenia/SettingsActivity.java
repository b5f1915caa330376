/*
 * Shows the app's settings screen and keeps the stored settings, the preference widgets and local
 * broadcast receivers in step. The activity only hosts MovementSettings. MovementSettings opens
 * the shared preferences store, copies its values into static fields through loadSettings and
 * inflates the preference XML. It then walks every preference, using those fields to set
 * summaries, titles, checked states and whether the auto-start list is enabled. Change listeners
 * are attached last, and changes reach other code through sendBroadcastToService, a local
 * broadcast that also logs an Answers event. Because applyPreferenceState reads the static fields,
 * loadSettings must run before that walk.
 */
package io.elnenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.location.LocationSettingsStates;

import io.elnenia.Utils.CoarseLocationActivity;
import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity implements SupportConfig {

    /**
     * Static copies of the stored settings, shared by every instance; in this code they are
     * refilled only by loadSettings, not when saveAutoStartMoveMent writes the store.
     */
    static Integer noMoveTimeout;
    static Integer autoStart;
    static boolean autoStartMoveMent;
    static boolean isUnitsKm;
    /**
     * Assigned by MovementSettings before loadSettings() runs.
     */
    static SharedPreferences preferences;

    /**
     * Location request whose outcome arrives in onActivityResult, which stops its tracking and
     * clears this field.
     */
    static CoarseLocationActivity pendingLocationRequest = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Replacing android.R.id.content puts the fragment in place of the whole content view, so
        // no layout of its own is set.
        getSupportFragmentManager()  // Add a fragment to your UI
                .beginTransaction()
                .replace(android.R.id.content, new MovementSettings())
                .commit();
    }

    /**
     * Each read falls back to a default when the key is absent: timeout 300, autoStart 2, movement
     * auto-start on and kilometre units on. For example, a fresh store yields noMoveTimeout 300
     * and isUnitsKm true.
     */
    private static void loadSettings() {
        noMoveTimeout = preferences.getInt("noMoveTimeout", 300);
        autoStart = preferences.getInt("autoStart", 2);
        autoStartMoveMent = preferences.getBoolean("autoStartMoveMent", true);
        isUnitsKm = preferences.getBoolean("isUnitsKm", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("onActivityResult()", Integer.toString(resultCode));

        // The pending request is stopped and cleared for every result, before the request code is
        // looked at.
        SettingsActivity.pendingLocationRequest.stopTracking();
        SettingsActivity.pendingLocationRequest = null;
        // Reads the location settings states carried in the result intent; only the cancel branch
        // uses them.
        LocationSettingsStates status = LocationSettingsStates.fromIntent(intent);

        // Only request code 20 is handled; any other code ends here with nothing more done.
        switch (requestCode) {
            case 20:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // All required changes were successfully made
                        KarzUtils.logInfo("REQUEST_LOCATION: OK");
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        // The user was asked to change settings, but chose not to
                        KarzUtils.logInfo("REQUEST_LOCATION: RESULT_CANCELED");
                        // The deny toast appears only when the user declined and location is still
                        // not usable; a cancel with location usable only logs.
                        if (!status.isLocationUsable())
                            this.runOnUiThread(new DenyToastRunnable(this));
                        break;
                    }
                    // Result codes other than OK and cancelled are ignored.
                    default: {
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Builds the settings screen from R.xml.settings, sets each widget from the static settings
     * and wires the change listeners.
     */
    public static class MovementSettings extends android.support.v7.preference.PreferenceFragmentCompat {

        /**
         * Kept in a field because applyPreferenceState enables or disables it while walking the
         * screen.
         */
        ListPreference autoStartPreference;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The file is named after MainActivity's class name, so it is the same store other
            // code opens under that name.
            preferences = getActivity().getSharedPreferences(
                    MainActivity.class.getName(), Context.MODE_PRIVATE);
            loadSettings();

            addPreferencesFromResource(R.xml.settings);

            SwitchPreferenceCompat unitsPreference =  (SwitchPreferenceCompat) findPreference("isUnitsKm");
            ListPreference timeoutPreference = (ListPreference) findPreference("noMoveTimeout");
            // Must be found before the walk below, since applyPreferenceState uses it when it
            // reaches the movement switch.
            autoStartPreference = (ListPreference) findPreference("autoStart");
            SwitchPreferenceCompat autoStartMoveMentPreference =  (SwitchPreferenceCompat) findPreference("autoStartMoveMent");

            // Summaries are seeded from the current values only when the auto-start list has none;
            // the timeout summary is tied to the same check.
            if (autoStartPreference.getSummary() == null) {
                autoStartPreference.setSummary(autoStartPreference.getValue());
                timeoutPreference.setSummary(timeoutPreference.getValue());
            }

            // Walks the top-level entries; addPreferenceRecursive opens categories so nested
            // preferences are reached too.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
                addPreferenceRecursive(getPreferenceScreen().getPreference(i));

            unitsPreference.setOnPreferenceChangeListener(new UnitsPreferenceListener(this, unitsPreference));

            timeoutPreference.setOnPreferenceChangeListener(new NoMoveTimeoutListener(this));
            autoStartMoveMentPreference.setOnPreferenceChangeListener(new AutoStartPreferenceListener(this));
            autoStartPreference.setOnPreferenceChangeListener(new AutoStartTimeListener(this));

        }

        /**
         * The preference XML is loaded in onCreate, so this required override stays empty.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            
        }

        /**
         * Depth-first. A category recurses into each child, and any other preference is applied
         * directly. An empty category does nothing.
         */
        private void addPreferenceRecursive(Preference preference) {
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
                for (int i = 0; i < preferenceCategory.getPreferenceCount(); i++)
                    addPreferenceRecursive(preferenceCategory.getPreference(i));
            } else
                applyPreferenceState(preference);
        }

        private void applyPreferenceState(Preference preference) {
            // An edit-text entry shows its current text as its summary.
            if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                preference.setSummary(editTextPreference.getText());
            }

            if (preference instanceof SwitchPreferenceCompat) {
                String key = preference.getKey();

                // Distance switch: checked with the km title when isUnitsKm is true, unchecked
                // with the miles title otherwise.
                if (key.equals(getString(R.string.distance))) {
                    if (SettingsActivity.isUnitsKm) {
                        preference.setTitle(R.string.km);
                        ((SwitchPreferenceCompat) preference).setChecked(true);
                    }
                    else {
                        preference.setTitle(R.string.miles);
                        ((SwitchPreferenceCompat) preference).setChecked(false);
                    }

                }
                // The switch and autoStartPreference receive the current autoStartMoveMent value, true or false.
                if (key.equals(getString(R.string.move_verify))) {
                    ((SwitchPreferenceCompat) preference).setChecked(SettingsActivity.autoStartMoveMent);
                    // For example, with movement auto-start off, the switch is unchecked and the
                    // auto-start list is disabled.
                    if (!SettingsActivity.autoStartMoveMent) {
                        autoStartPreference.setEnabled(false);
                    }
                    else {
                        autoStartPreference.setEnabled(true);
                    }
                }
            }
        }

        /**
         * Asks local receivers to open settings, passing reason as the message and logging an
         * OpenSettings event.
         */
        void openSettings(String reason) {
            sendBroadcastToService(getActivity(), reason, "OpenSettings");
        }

        /**
         * Sends a local broadcast with action my-event-FromActivity and the reason in its message
         * extra; only receivers registered with LocalBroadcastManager in this process for that
         * action get it. It also logs an Answers custom event named by event and tagged with the
         * user name.
         */
        public static void sendBroadcastToService(Context context, String reason,String event) {
            KarzUtils.log(Log.INFO, "Karz", "sendBroadcastToService: " + reason);
            Intent intent = new Intent("my-event-FromActivity");
            intent.putExtra("message", reason);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Answers.getInstance().logCustom(new CustomEvent(event)
                    .putCustomAttribute("UserName",ParseHelper.getUserName()));
        }

        /**
         * Writes the flag to the same store MovementSettings reads. apply saves asynchronously, so
         * the broadcast can go out before the write reaches disk, though in-memory reads already
         * see it. Receivers are told through the autoStartRefresh message.
         */
        public static void saveAutoStartMoveMent(Context context,boolean value,String event) {
            SharedPreferences.Editor editor = context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE).edit();
            editor.putBoolean("autoStartMoveMent", value);
            editor.apply();
            sendBroadcastToService(context, "autoStartRefresh", event);
        }
    }
}
