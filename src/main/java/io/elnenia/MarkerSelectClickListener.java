package io.elnenia;

import android.support.design.widget.Snackbar;
import android.view.View;

class MarkerSelectClickListener implements View.OnClickListener {
    final WebViewDialogShowListener owner;

    MarkerSelectClickListener(WebViewDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Feedback is enabled but never disabled here; the dialog closes while it stays on.
        owner.activity.setFeedbackEnabled(true);

        Snackbar.make(owner.activity.mainContent, R.string.selectmarker, Snackbar.LENGTH_LONG).show();

        owner.dialog.dismiss();
    }
}
