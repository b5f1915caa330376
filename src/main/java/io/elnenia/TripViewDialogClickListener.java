package io.elnenia;

import android.content.DialogInterface;

/**
 * Cancels the dialog first, then finishes the activity behind it.
 */
class TripViewDialogClickListener implements DialogInterface.OnClickListener {
    final TripViewActivity.ViewController controller;

    TripViewDialogClickListener(TripViewActivity.ViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        controller.activity.finish();
    }
}
