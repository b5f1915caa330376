/*
 * Waits for the background layout's first bounds. On the first layout change it logs them, builds
 * the shared MainActivity.recorder from the activity's image views and those bounds, and sets up
 * its views.
 */
package io.elnenia;

import android.view.View;

import io.elnenia.Utils.KarzUtils;

class LayoutChangeListener implements View.OnLayoutChangeListener
{
    final MainActivity mainActivity;

    LayoutChangeListener(MainActivity owner)
    {
        mainActivity = owner;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        KarzUtils.logInfo("onLayoutChange:" + left + ":" + top + ":" + right + ":" + bottom);

        MainActivity.recorder = new RecorderControl(MainActivity.appContext, mainActivity.imageViews, left, top, right, bottom);
        MainActivity.recorder.setupViews();

        // Removing itself means later layout passes don't build a new recorder and replace the one
        // set up here.
        mainActivity.findViewById(R.id.background_layout).removeOnLayoutChangeListener(this);
    }
}
