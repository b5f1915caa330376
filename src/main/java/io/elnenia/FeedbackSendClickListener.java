package io.elnenia;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;

class FeedbackSendClickListener implements View.OnClickListener {
    final UserFeedBackActivity activity;
    final EditText             text;

    FeedbackSendClickListener(UserFeedBackActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        // "notSelected" means no category was picked. Sending is refused until one is chosen.
        if (activity.selectedCategory.equals("notSelected")) {
            // A duration of 0 is Snackbar.LENGTH_LONG.
            Snackbar.make(activity.findViewById(R.id.feedback), R.string.please_select_cat, 0).show();
        } else {
            activity.sendFeedbackMail(text.getText().toString(), activity.selectedCategory);
        }
    }
}
