/*
 * Click handler for the dialog shown when no magnetic field sensor is found. Choosing exit
 * finishes the screen, so the stored context has to be an Activity.
 */
package io.elnenia.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/*package*/ class MagnetExitListener implements DialogInterface.OnClickListener {

    final MotionSensorListener owner;
    final Context context;

    /*package*/ MagnetExitListener(MotionSensorListener sensorListener, Context context) {
        this.owner = sensorListener;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ((Activity)context).finish();
    }
}
