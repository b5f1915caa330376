/*
 * Replaces the dialog's positive and negative button listeners once it is shown, when getButton
 * can return them. Positive sends a no-marker feedback and negative asks the user to pick a
 * marker, and both close the dialog.
 */
package io.elnenia;

import android.content.DialogInterface;
import android.widget.Button;

class WebViewDialogShowListener implements DialogInterface.OnShowListener {
    final WebViewActivity activity;
    final android.support.v7.app.AlertDialog dialog;

    WebViewDialogShowListener(WebViewActivity activity, android.support.v7.app.AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new MarkerCancelClickListener(this));

        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(new MarkerSelectClickListener(this));
    }
}
