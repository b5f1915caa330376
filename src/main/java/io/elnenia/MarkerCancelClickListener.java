package io.elnenia;

import android.view.View;

class MarkerCancelClickListener implements View.OnClickListener {
    final WebViewDialogShowListener owner;

    MarkerCancelClickListener(WebViewDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Feedback is enabled and disabled around the send, then the dialog is dismissed.
        owner.activity.setFeedbackEnabled(true);
        owner.activity.sendFeedback("No Marker selected");
        owner.activity.setFeedbackEnabled(false);
        owner.dialog.dismiss();
    }
}
