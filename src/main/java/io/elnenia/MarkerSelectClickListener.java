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
        // Busy is set but never cleared here; the dialog closes while busy stays on.
        owner.activity.setBusy(true);

        Snackbar.make(owner.activity.rootView, R.string.selectmarker, 0).show();

        owner.dialog.dismiss();
    }
}
