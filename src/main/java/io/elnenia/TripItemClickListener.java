package io.elnenia;

import android.view.View;
import android.widget.AdapterView;

/**
 * Any item click opens the trip's map. Position and id are ignored.
 */
class TripItemClickListener implements AdapterView.OnItemClickListener {
    final TripViewActivity.LoadTripStatsTask controller;

    TripItemClickListener(TripViewActivity.LoadTripStatsTask controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        controller.activity.openMap();
    }
}
