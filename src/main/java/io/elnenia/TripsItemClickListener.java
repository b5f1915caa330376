/*
 * Item click handler for the trips history list. For an enabled row it opens the trip view with
 * the trip's id, grade and start time plus the driver name, and records the trip in a static
 * field.
 */
package io.elnenia;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class TripsItemClickListener implements AdapterView.OnItemClickListener {
    final TripsHistoryActivity.LoadTripsTask controller;

    TripsItemClickListener(TripsHistoryActivity.LoadTripsTask controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows whose view is disabled are ignored; the position indexes the activity's trips list,
        // so that list must match the adapter's order.
        if (view.isEnabled()) {
            Intent intent = new Intent(controller.activity.context, TripViewActivity.class);
            intent.putExtra("tripId", controller.activity.trips.get(i).getObjectId());
            intent.putExtra("driverName", controller.activity.driverName);
            intent.putExtra("tripGrade", controller.activity.trips.get(i).getInt("grade"));
            intent.putExtra("tripStartTime", controller.activity.trips.get(i).getLong("startAt"));
            // The trip last opened from the list.
            TripsHistoryActivity.selectedTrip = controller.activity.trips.get(i);
            controller.activity.startActivity(intent);
        }
    }
}
