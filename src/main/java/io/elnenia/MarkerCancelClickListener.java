package io.elnenia;

import android.view.View;

class MarkerCancelClickListener implements View.OnClickListener {
    final WebViewDialogShowListener owner;

    MarkerCancelClickListener(WebViewDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Busy is set and cleared around the message, then the dialog is dismissed.
        owner.activity.setBusy(true);
        owner.activity.showMessage("No Marker selected");
        owner.activity.setBusy(false);
        owner.dialog.dismiss();
    }
}
