/*
 * Collects user feedback: a category chosen with radio buttons, a typed comment and a send button
 * handled by FeedbackSendClickListener. When opened from WebViewActivity, the trip id and marker
 * data come from the intent, or from saved state after a recreation, and onSaveInstanceState saves
 * them again. sendFeedbackMail builds the mail title and body, sends it to the support addresses
 * and closes the screen.
 */
package io.elnenia;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class UserFeedBackActivity extends android.support.v7.app.AppCompatActivity implements SupportConfig {
    /**
     * Stays "notSelected" until a radio button is clicked into the checked state.
     */
    String selectedCategory = "notSelected";
    /**
     * Empty unless opened from WebViewActivity; sendFeedbackMail treats an empty trip id as
     * general feedback.
     */
    private String tripId = "";
    private String markerData = "";
    private String mailBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feed_back);

        if (savedInstanceState != null) {
            // The intent must carry a "from" extra; only the WebViewActivity class name as its
            // value loads the trip data.
            if (getIntent().getStringExtra("from").equals(WebViewActivity.class.getName())) {
                tripId = savedInstanceState.getString("tripId");
                markerData = savedInstanceState.getString("markerData");
            }
        } else {
            if (getIntent().getStringExtra("from").equals(WebViewActivity.class.getName())) {
                tripId = getIntent().getStringExtra("tripId");
                markerData = getIntent().getStringExtra("markerData");
            }
        }

        EditText editTextComment = (EditText)findViewById(R.id.editTextUserComment);
        ImageButton sendMailButton = (ImageButton)findViewById(R.id.imageButtonSendMail);
        sendMailButton.setOnClickListener(new FeedbackSendClickListener(this,editTextComment));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        KarzUtils.logInfo("UserFeedBack SaveInstance");
        savedInstanceState.putString("tripId", tripId);
        savedInstanceState.putString("markerData", markerData);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onRadioButtonClicked(View view) {
        // Only a click that leaves the button checked changes the category; ids other than the
        // three leave it as it is.
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.radioButtonMissing:
                if (checked)
                    selectedCategory = getString(R.string.Missing);
                break;
            case R.id.radioButtonToImprove:
                if (checked)
                    selectedCategory = getString(R.string.ToImprove);
                break;
            case R.id.radioButtonToFix:
                if (checked)
                    selectedCategory = getString(R.string.ToFix);
                break;
        }
    }

    void sendFeedbackMail(String userComment,String category) {
        Resources resources = getResources();
        String from;
        String body;
        // A non-empty trip id marks feedback from the map. The body then starts with a block
        // holding the trip id and marker data between two rule lines, followed by a blank line and
        // the comment.
        if (!tripId.equals("")) { // From map
            from = resources.getString(R.string.map);
            mailBody = "__________________________________________________________________" + System.getProperty("line.separator") +
                    resources.getString(R.string.dont_change) + System.getProperty("line.separator") +
                    "TripId: " + tripId + System.getProperty("line.separator") +
                    "MarkerData: " + markerData + System.getProperty("line.separator") +
                    "__________________________________________________________________" + System.getProperty("line.separator") +
                    System.getProperty("line.separator");
            body = mailBody + userComment;
        }
        else {
            from = resources.getString(R.string.general);
            body = userComment;
        }

        // The title format is filled in order with the source label, the user name and the
        // category.
        String title = String.format(resources.getString(R.string.mail_title), from, ParseHelper.getUserName(), category);
        // supportEmails comes from SupportConfig. If sending fails, the category and comment still
        // go out in the error report.
        if (KarzUtils.sendEmail(supportEmails, title, body, null, this))
            KarzUtils.logInfo("Finished sending email...");
        else
            KarzUtils.reportError(new Exception("User Input : (" + category + ") " + userComment), "user_feedback_no_email");
        // The screen closes whether or not the mail was sent.
        finish();
    }
}
