/*
 * Dialog click handler that closes the stored MainActivity by calling finish, ignoring which
 * dialog or button triggered it.
 */
package io.elnenia;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
final MainActivity activity;
    FinishClickListener(final MainActivity a) {
        activity =a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
