/*
 * Second registration step: shows the nickname suggested by the previous screen and requires a
 * non-empty nickname and a ticked terms box. It then writes the nickname into the
 * RegistrationRequest read from its starting intent and returns that intent with RESULT_OK. The
 * terms label and the privacy label both open the same web page through a view intent. Backing out
 * leaves RESULT_CANCELED, and RegisterActivity then starts no registration.
 */
package com.zalvirex.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.models.requests.RegistrationRequest;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.ZalvirexUtils;

public class RegisterDetailActivity extends BaseActivity {
	/** EditText used as nick name. */
	private EditText nickNameEditText;
	/** CheckBox used as iAgree. */
	private CheckBox iAgreeTermConditionsCheckbox;
	private RegistrationRequest registrationRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_details_activity);

		// Back arrow or system back reports RESULT_CANCELED; only a valid submit replaces it.
		setResult(RESULT_CANCELED);

		// The screen must be started with this extra, because the nickname field is filled from it
		// a few lines below.
		registrationRequest = (RegistrationRequest) getIntent()
				.getSerializableExtra("");

		TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
		headerTextView.setTypeface(FontUtil.getInstance().getTypeface());
		headerTextView.setText(R.string.choose_nick_name_text_view_Text);

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		TextView labelTextView = (TextView) findViewById(R.id.labelTextView);
		TextView nickLabelTextView = (TextView) findViewById(R.id.nickLabelTextView);
		TextView termConditionsTextView = (TextView) findViewById(R.id.termConditionsTextView);
		TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
		
		iAgreeTermConditionsCheckbox = (CheckBox) findViewById(R.id.iAgreeCheckbox);
		// Starts unticked, so the user has to tick it before submitting.
		iAgreeTermConditionsCheckbox.setChecked(false);

		nickNameEditText = (EditText) findViewById(R.id.nickNameEditText);
		nickNameEditText.setTypeface(FontUtil.getInstance().getTypeface());
		Button submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setTypeface(FontUtil.getInstance().getTypeface());
		// Pre-fills the text before '@' from the email, which the user may edit.
		nickNameEditText.setText(registrationRequest.getNickName());

		labelTextView.setTypeface(FontUtil.getInstance().getTypeface());
		nickLabelTextView.setTypeface(FontUtil.getInstance().getTypeface());
		termConditionsTextView.setTypeface(FontUtil.getInstance().getTypeface());
		privacyPolicyTextView.setTypeface(FontUtil.getInstance().getTypeface());
		
		termConditionsTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.terms-site.example/#!terms/component_74511"));
				startActivity(launchBrowser);
			}
		});
		
		privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the same page as the terms label.
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.terms-site.example/#!terms/component_74511"));
				startActivity(launchBrowser);
			}
		});
		

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // Google Analytics.
                Tracker gaTracker = ((ZalvirexApplication)getApplication()).getGaTracker();
                // Sent before the checks, so submits that fail validation are counted too.
                gaTracker.send(new HitBuilders.EventBuilder().setCategory(GA_TAG).setAction("Submit button").build());

				String nickNameEditTextString = nickNameEditText.getText().toString().trim();
				// Checks run in order: first a nickname that ZalvirexUtils.isEmptyString treats as
				// empty after trimming, then the terms box. The first failure shows its dialog and
				// the screen stays open.
				if (ZalvirexUtils.isEmptyString(nickNameEditTextString)) {
					ZalvirexUtils.showDialog(RegisterDetailActivity.this,
							getString(R.string.pleasePutYourNickname));
				} else if (!iAgreeTermConditionsCheckbox.isChecked()) {
					ZalvirexUtils.showDialog(RegisterDetailActivity.this,
							getString(R.string.selectTermsAndConditions));
				} else {
					// Stores the trimmed nickname on the request taken from the intent, then
					// returns the starting intent as result data. RegisterActivity reads the
					// request back from it with the same extra key.
					registrationRequest.setNickName(nickNameEditTextString);

					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});
	}

    /**
     * Category for the submit-button analytics event sent above.
     */
    public static final String GA_TAG = "ZalvirexAndroid Register Detail With Terms Screen";
}
