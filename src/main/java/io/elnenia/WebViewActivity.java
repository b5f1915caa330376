/*
 * Shows one trip on a web map page and lets the user send feedback about it. The trip id comes
 * from the launching intent or from saved state, and the host depends on the app work mode. The
 * page loads with JavaScript and DOM storage on, plus a WebKarzAppInterface bridge. Feedback goes
 * to UserFeedBackActivity: directly when marker data was stored through the static
 * setPendingMarkerData, or otherwise through a dialog passed to WebViewDialogShowListener.
 */
package io.elnenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class WebViewActivity extends AppCompatActivity implements SupportConfig {
    private WebSettings webSettings;
    /**
     * Saved in onSaveInstanceState so that a recreated activity loads the same trip's map.
     */
    private String tripId;
    private String mapUrl;
    /**
     * sendFeedback does nothing while this is false, and it starts false.
     */
    private boolean feedbackEnabled = false;
    private WebView webView;
    /**
     * Host used by buildMapUrl; onCreate settles it before any URL is built.
     */
    private String serverHost = "maps.example";
    /**
     * The marker that the page last stored through setPendingMarkerData and that no feedback has
     * taken yet. When it is non-empty, the feedback menu item skips the dialog.
     */
    private static String pendingMarkerData;
    CoordinatorLayout mainContent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        mainContent = (CoordinatorLayout) findViewById(R.id.main_content);

        if (savedInstanceState != null)
            tripId = savedInstanceState.getString("tripId");
        else
            tripId = getIntent().getStringExtra("tripId");
        // A marker stored on an earlier map page is no selection on this one.
        pendingMarkerData = null;

        // Any work mode other than the default one uses the development host
        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        // An unset "appWorkMode" falls back to the first mode, which keeps the default host.
        String workMode = prefs.getString("appWorkMode", getResources().getStringArray(R.array.modes)[0]);
        if (!workMode.equals(getResources().getStringArray(R.array.modes)[0])) {
            serverHost = "maps-dev.example";
        }

        mapUrl = buildMapUrl();
        KarzUtils.logInfo("WebView onCreate url=" + mapUrl);

        webView = (WebView) findViewById(R.id.webViewMap);
        webSettings = webView.getSettings();
        // The page can reach the app through the object injected into its window under the name
        // "AndroidKarz".
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new WebKarzAppInterface(this), "AndroidKarz");
        // Remote inspection of the page is turned on only on API 19 or later, where the method
        // exists, and only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        String urlToLoad = buildMapUrl();
        KarzUtils.logInfo("Map Url is: " + urlToLoad);
        webView.loadUrl(urlToLoad);

        // Each opening of the map reports a MapIsOpen analytics event carrying the user name.
        Answers.getInstance().logCustom(new CustomEvent("MapIsOpen").
                putCustomAttribute("UserName", ParseHelper.getUserName()));
        KarzUtils.logInfo("MapIsOpen");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance)
    {
        KarzUtils.logInfo("WebView SaveInstance");
        savedInstance.putString("tripId", tripId);
        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_send_feedback:
                showFeedbackDialog();
                break;
            default:

        }

        return super.onOptionsItemSelected(item);
    }

    private String buildMapUrl()
    {
        String mapUrl = "https://" + serverHost + "/trip.html?id=" + tripId;
        KarzUtils.logInfo("MapURL = " + mapUrl);
        return mapUrl;
    }

    public boolean isFeedbackEnabled()
    {
        return feedbackEnabled;
    }

    public void setFeedbackEnabled(boolean feedbackEnabled)
    {
        this.feedbackEnabled = feedbackEnabled;
    }

    private String getTripId()
    {
        return tripId;
    }

    /**
     * Static, so callers need no activity reference; each call replaces the earlier value.
     */
    public static void setPendingMarkerData(String markerData)
    {
        pendingMarkerData = markerData;
    }

    /**
     * Starts UserFeedBackActivity with the trip id, this class as the source, and the marker data.
     * REORDER_TO_FRONT brings an existing feedback activity in the task forward instead of
     * stacking a new one.
     */
    public void sendFeedback(String markerData)
    {
        if (isFeedbackEnabled()) {
            Intent myIntent = new Intent(WebViewActivity.this, UserFeedBackActivity.class);
            myIntent.putExtra("from", WebViewActivity.class.getName());
            myIntent.putExtra("tripId", getTripId());
            myIntent.putExtra("markerData", markerData);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
        }
    }

    private void showFeedbackDialog()
    {
        // Feedback is enabled only around this call so that sendFeedback goes through. The marker
        // is then cleared, so the next menu tap shows the dialog again.
        if ((pendingMarkerData != null) && !pendingMarkerData.isEmpty())
        {
            setFeedbackEnabled(true);
            sendFeedback(pendingMarkerData);
            setFeedbackEnabled(false);
            pendingMarkerData = null;
        }
        else
        {
            // Both buttons get null listeners, which on their own just close the dialog. The show
            // listener set below receives the dialog and runs once it is shown.
            AlertDialog answersDialog = new AlertDialog.Builder(WebViewActivity.this, R.style.WebFeedBackDialog)
                    .setPositiveButton(getString(R.string.feedback_on_map), null)
                    .setNegativeButton(getString(R.string.feedback_on_map_marker), null)
                    .create();
            answersDialog.setMessage((getString(R.string.feedback_on)));
            answersDialog.setOnShowListener(new WebViewDialogShowListener(this, answersDialog));
            answersDialog.show();
        }
    }



}
