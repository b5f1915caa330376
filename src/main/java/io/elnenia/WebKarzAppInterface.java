package io.elnenia;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Bridge called from page JavaScript. The context must be a WebViewActivity, because every call
 * casts it.
 */
public class WebKarzAppInterface {
    Context context;

    /** Instantiate the interface and set the context */
    public WebKarzAppInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void setMarkerData(String data) {
        // The data is stored as pending. It is sent once while feedback is enabled, which is then
        // switched off so later calls only store; sent data is no longer pending.
        WebViewActivity.setPendingMarkerData(data);
        if (((WebViewActivity)context).isFeedbackEnabled()) {
            ((WebViewActivity)context).sendFeedback(data);
            ((WebViewActivity)context).setFeedbackEnabled(false);
            WebViewActivity.setPendingMarkerData(null);
        }
    }

}
