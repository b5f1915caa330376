package io.elnenia;

import android.view.View;

import io.elnenia.Utils.KarzUtils;

/**
 * Builds the recorder once the background layout has real bounds, then removes itself so this runs
 * only once.
 */
class LayoutChangeListener implements View.OnLayoutChangeListener
{
    final MainActivity mainActivity;

    LayoutChangeListener(MainActivity owner)
    {
        mainActivity = owner;
    }

    @Override
    public void onLayoutChange(View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // The first four values are the view's new left, top, right and bottom.
        KarzUtils.logInfo("onLayoutChange:" + leftMargin + ":" + topMargin + ":" + rightMargin + ":" + bottomMargin);

        MainActivity.recorder = new RecorderControl(MainActivity.appContext, mainActivity.imageViews, leftMargin, topMargin, rightMargin, bottomMargin);
        MainActivity.recorder.setupViews();

        mainActivity.findViewById(R.id.background_layout).removeOnLayoutChangeListener(this);
    }
}
