/*
 * Location-settings screen built on CoarseLocationActivity that reports back to the activity that
 * launched it. Both the onLocationSettingsOk hook and onActivityResult for request 20 set a
 * result, stop tracking and finish, so the caller always gets an answer.
 */
package io.elnenia;

import static io.elnenia.Utils.KarzUtils.log;
import static io.elnenia.Utils.KarzUtils.logInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.elnenia.Utils.CoarseLocationActivity;

public class KarzLocationUtilCoarseActivity extends CoarseLocationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log(Log.DEBUG, "LocUtilCoarseActivity", "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		log(Log.DEBUG, "LocUtilCoarseActivity", "onActivityResult() " + Integer.toString(resultCode));
        // Check which request we're responding to
        switch (requestCode) {
	        case 20:
	            // Make sure the request was successful
	            switch (resultCode) {
	            case Activity.RESULT_OK:
	            	logInfo("REQUEST_LOCATION (ACTIVITY): OK");
					// Passes the settings outcome unchanged to the caller; any other result code
					// leaves the result unset, which Android delivers as RESULT_CANCELED.
					setResult(Activity.RESULT_OK);
	            	break;
	            case Activity.RESULT_CANCELED:
	            	logInfo("REQUEST_LOCATION (ACTIVITY): RESULT_CANCELED");
					setResult(Activity.RESULT_CANCELED);
	        		break;
	        	default :
	            	break;
	            }
	            break;
		default:
			break;
        }
		// Tracking stops before finishing, whatever the request code.
		stopTracking();
    	finish();
    }

	@Override
	protected void onLocationSettingsOk() {
		// Send results back - don't do anything
		setResult(Activity.RESULT_OK);
		stopTracking();
    	finish();
	}

}
