/*
 * Shows the terms-of-use screen with an approval checkbox, an approve button and a view-terms
 * button, whose clicks go to TermsAcceptClickListener and TermsViewClickListener.
 */
package io.elnenia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import io.elnenia.Utils.KarzUtils;
import io.elnenia.config.SupportConfig;

public class TermsOfUseActivity extends Activity implements SupportConfig {
    Button approvalButton;
    Button viewTermsButton;
    CheckBox approvalCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KarzUtils.logInfo(getClass().getSimpleName() + " onCreate");
        setContentView(R.layout.terms_of_use);

        // The views are looked up after setContentView, since before it findViewById has no layout
        // to search.
        approvalButton = (Button) findViewById(R.id.terms_approval_button);
        viewTermsButton = (Button) findViewById(R.id.terms_approval_view_button);
        approvalCheckBox = (CheckBox) findViewById(R.id.terms_approval_checkbox);
        approvalButton.setOnClickListener(new TermsAcceptClickListener(this));
        viewTermsButton.setOnClickListener(new TermsViewClickListener(this));
    }
}
