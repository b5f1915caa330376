/*
 * Dialog button handler for the trip view's stats-loading task: it cancels the dialog, then
 * finishes the task's activity.
 */
package io.elnenia;

import android.content.DialogInterface;

class TripViewDialogClickListener implements DialogInterface.OnClickListener {
    final TripViewActivity.LoadTripStatsTask controller;

    TripViewDialogClickListener(TripViewActivity.LoadTripStatsTask controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        controller.activity.finish();
    }
}
