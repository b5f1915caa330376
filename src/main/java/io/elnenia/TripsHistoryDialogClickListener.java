/*
 * Dialog button handler for the trips-loading task: it cancels the dialog, then finishes the
 * task's history activity.
 */
package io.elnenia;

import android.content.DialogInterface;

class TripsHistoryDialogClickListener implements DialogInterface.OnClickListener {
    final TripsHistoryActivity.LoadTripsTask controller;

    TripsHistoryDialogClickListener(TripsHistoryActivity.LoadTripsTask controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        controller.activity.finish();
    }
}
