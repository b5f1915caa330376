package io.elnenia;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import io.elnenia.Utils.KarzService;
import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

/**
 * Asks for the permissions KarzService needs, then sends the start it was opened for:
 * "Auto-Start" when the "autoStart" extra is true, else "Start". Finishes either way.
 */
public class PermsReqActivity extends Activity implements SupportConfig, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int PERMS_REQUEST_CODE = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KarzUtils.logInfo("PermsReqActivity onCreate");

        // True when nothing is left to ask; otherwise the answer comes to onRequestPermissionsResult.
        if (KarzUtils.requestPermissions(this, KarzService.getRequiredPermissions(), PERMS_REQUEST_CODE)) {
            sendStart();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, which counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (granted) {
            sendStart();
        } else {
            KarzUtils.logInfo("Permissions denied");
            Toast.makeText(getApplicationContext(), R.string.no_perms, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void sendStart() {
        MainActivity.sendServiceMessage(this, getIntent().getBooleanExtra("autoStart", false) ? "Auto-Start" : "Start");
    }
}
