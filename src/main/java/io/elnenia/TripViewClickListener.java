package io.elnenia;

import android.view.View;

/**
 * Any click opens the trip's map. The clicked view is ignored.
 */
class TripViewClickListener implements View.OnClickListener {
    final TripViewActivity activity;

    TripViewClickListener(TripViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openMap();
    }
}
