package io.elnenia;

import android.content.DialogInterface;

/**
 * Closes the dialog and then finishes the StatsActivity that owns the task.
 */
class StatsExitListener implements DialogInterface.OnClickListener {

    final StatsActivity.LoadStatsTask statsFragment;

    StatsExitListener(StatsActivity.LoadStatsTask owner)
    {
        statsFragment = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
        statsFragment.statsActivity.finish();
    }
}
