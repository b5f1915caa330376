package io.elnenia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.parse.Parse;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

/**
 * Initializes Parse with the server named in the string resources. Keeps the application context
 * for isDevelopment, which static callers use.
 */
public class ParseApplication extends Application implements SupportConfig {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        KarzUtils.logInfo("Parse initialized: " + getString(R.string.parse_server_url));
    }

    /**
     * True when the "appWorkMode" preference is set to anything but the first entry of
     * R.array.modes, the default mode. A missing preference counts as the default, as in
     * WebViewActivity.
     */
    public static boolean isDevelopment() {
        String defaultMode = appContext.getResources().getStringArray(R.array.modes)[0];
        SharedPreferences prefs = appContext.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        return !prefs.getString("appWorkMode", defaultMode).equals(defaultMode);
    }
}
