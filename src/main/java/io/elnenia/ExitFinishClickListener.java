/*
 * Dialog button handler that finishes the given welcome activity, without logging or dismissing
 * the dialog itself.
 */
package io.elnenia;

import android.content.DialogInterface;

class ExitFinishClickListener implements DialogInterface.OnClickListener {
    final WelcomeActivity activity;

    ExitFinishClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.finish();
    }
}
