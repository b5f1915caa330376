package io.elnenia;

import android.app.AlertDialog;
import android.view.View;

/**
 * Shows the terms of use text in a dialog; OK only closes it.
 */
class TermsViewClickListener implements View.OnClickListener {
    final TermsOfUseActivity activity;

    TermsViewClickListener(TermsOfUseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.terms_of_use_text)
                .setPositiveButton(R.string.ok_choice, null);
        builder.create().show();
    }
}
