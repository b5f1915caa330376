/*
 * Send button handler for the feedback screen: it requires a category to be chosen, then passes
 * the comment text and that category to the activity to mail.
 */
package io.elnenia;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;

class FeedbackSendClickListener implements View.OnClickListener {
    final UserFeedBackActivity activity;
    final EditText             commentField;

    FeedbackSendClickListener(UserFeedBackActivity activity, EditText commentField) {
        this.activity = activity;
        this.commentField = commentField;
    }

    @Override
    public void onClick(View view) {
        // The literal "notSelected" marks that no category was chosen; the snackbar asks for one
        // and nothing is sent.
        if (activity.selectedCategory.equals("notSelected")) {
            Snackbar.make(activity.findViewById(R.id.feedback), R.string.please_select_cat, Snackbar.LENGTH_LONG).show();
        } else {
            activity.sendFeedbackMail(commentField.getText().toString(), activity.selectedCategory);
        }
    }
}
