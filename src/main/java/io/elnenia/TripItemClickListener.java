package io.elnenia;

import android.view.View;
import android.widget.AdapterView;

/**
 * Any item click closes the trip view. Position and id are ignored.
 */
class TripItemClickListener implements AdapterView.OnItemClickListener {
    final TripViewActivity.ViewController controller;

    TripItemClickListener(TripViewActivity.ViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        controller.activity.closeView();
    }
}
