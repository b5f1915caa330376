/*
 * Thin launcher that forwards the "needGPS" flag to KarzLocationUtilCoarseActivity and closes
 * itself once that activity returns. If the user refuses and GPS was not needed, movement-based
 * auto-start is switched off and a toast tells the user. Every result path calls finish.
 */
package io.elnenia;

import static io.elnenia.Utils.KarzUtils.log;
import static io.elnenia.Utils.KarzUtils.logInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class LocSettingsReqActivity extends Activity {
	
	private boolean needGps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to false when the extra is absent, which enables the movement-disabling branch
        // on cancel.
        this.needGps = intent.getBooleanExtra("needGPS", false);
		log(Log.INFO, "LocSettingsReqActivity", "onCreate ("+needGps+")");
        requestLocationSettings(needGps);
    }

	public void requestLocationSettings (boolean needGps) {
		Intent i = new Intent(this, KarzLocationUtilCoarseActivity.class);
		i.putExtra("needGPS", needGps);
		log(Log.INFO, "LocSettingsReqActivity", "LocSettingsReqActivity: startActivityForResult(KarzLocationUtilCoarseActivity)");
		// Request code 20 is the only code that onActivityResult handles specially.
		startActivityForResult(i, 20);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult()", Integer.toString(resultCode));

        // Check which request we're responding to
        switch (requestCode) {
         case 20:
            // Make sure the request was successful
             switch (resultCode) {
             case Activity.RESULT_OK: {
            	logInfo("REQUEST_LOCATION: OK");
            	finish();
            	return;
             }
             case Activity.RESULT_CANCELED: {
            	logInfo("REQUEST_LOCATION: RESULT_CANCELED");
            	// When GPS was required, a refusal leaves the movement setting untouched.
            	if (!this.needGps) {
                	SettingsActivity.MovementSettings.saveAutoStartMoveMent(this, false, "AutoDisableMovement");
                	Toast.makeText(this, R.string.driver_deny_settings, Toast.LENGTH_LONG).show();
            	}
             }
        		finish();
        		return;
             default:
        		finish();
        		return;
            }
         default:
            break;
        }
        finish();
    }

}
