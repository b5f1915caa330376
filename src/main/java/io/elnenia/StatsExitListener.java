/*
 * Dialog button that cancels the dialog and finishes the StatsActivity that owns the given
 * LoadStatsTask, which leaves the stats screen.
 */
package io.elnenia;

import android.content.DialogInterface;

class StatsExitListener implements DialogInterface.OnClickListener {

    final StatsActivity.LoadStatsTask loadStatsTask;

    StatsExitListener(StatsActivity.LoadStatsTask owner)
    {
        loadStatsTask = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
        loadStatsTask.statsActivity.finish();
    }
}
