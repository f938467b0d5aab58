/*
 * Collects a report on one comment: a reason picked from a spinner and a description the user must
 * type. Pressing OK checks connectivity and the description, then builds a DeleteMediaRequest from
 * the comment's row key, the group id and the stored user name and id, and hands it to
 * ReportCommentIntentService. Only after that does the listener hear BUTTON_POSITIVE and the
 * dialog close. Cancel reports BUTTON_NEGATIVE and then cancels. Each start sends an analytics
 * screen view, and each stop hides the keyboard.
 */
package com.zalvirex.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.enums.GoogleAnalyticsScreens;
import com.zalvirex.app.enums.MediaReasons;
import com.zalvirex.app.models.CommentModel;
import com.zalvirex.app.models.requests.DeleteMediaRequest;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.services.ReportCommentIntentService;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.NetworkUtil;

/**
 * ReportDialog's twin for a comment: a reason from MediaReasons and a mandatory description,
 * sent through ReportCommentIntentService. Tells the listener which button closed it.
 */
public class ReportCommentDialog extends Dialog {

	private DialogInterface.OnClickListener dialogClickListener;
	private CommentModel commentModel;
	private String groupId;
	/**
	 * Kept as passed in because the theme constructor wraps the context, so getContext() is not
	 * the Activity that the analytics code needs.
	 */
	private Context context;

	private Spinner spinnerReasons;
	/**
	 * Kept as a field so the send step can map the selected position back to its MediaReasons
	 * value.
	 */
	private ArrayAdapter<MediaReasons> adapter;
	private EditText descriptionEditText;

	/**
	 * @param context activity context
	 * @param dialogClickListener result listener
	 * @param commentModel the comment to report
	 * @param groupId the group of the commented media
	 */
	public ReportCommentDialog(Context context, DialogInterface.OnClickListener dialogClickListener,
			CommentModel commentModel, String groupId) {
		super(context, R.style.DialogThemeStyle);
		this.dialogClickListener = dialogClickListener;
		this.commentModel = commentModel;
		this.groupId = groupId;
		this.context = context;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics only runs for an Activity context, and the cast below expects that activity's
		// application to be a ZalvirexApplication.
		if (context instanceof Activity) {
			Tracker gaTracker = ((ZalvirexApplication) ((Activity) context).getApplication()).getGaTracker();
			// The screen name comes from looking up this class's full name in
			// GoogleAnalyticsScreens.
			gaTracker.setScreenName(GoogleAnalyticsScreens.getInstance().get(getClass().getName()));
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);

		View view = getLayoutInflater().inflate(R.layout.reasons_dialog, null);
		// This must come before setContentView, because the platform refuses window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);

		TextView headerReportTextView = (TextView) findViewById(R.id.headerReportTextView);
		TextView imageIdTextView = (TextView) findViewById(R.id.imageIdTextView);
		TextView reasonLabelTextView = (TextView) findViewById(R.id.reasonLabelTextView);
		TextView descriptionLabelTextView = (TextView) findViewById(R.id.descriptionLabelTextView);
		descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
		spinnerReasons = (Spinner) findViewById(R.id.spinnerReasons);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		Button okButton = (Button) findViewById(R.id.okButton);

		// Every view listed, including the edit text and the buttons, is a TextView, so one loop
		// gives all of them the app font.
		for (TextView textView : new TextView[] {headerReportTextView, imageIdTextView, reasonLabelTextView,
				descriptionLabelTextView, descriptionEditText, cancelButton, okButton}) {
			textView.setTypeface(FontUtil.getInstance().getTypeface());
		}
		// The reported comment takes the place of the image id.
		imageIdTextView.setText(commentModel.getComment());

		adapter = new ArrayAdapter<MediaReasons>(getContext(),
				android.R.layout.simple_spinner_item, MediaReasons.getMediaReasonsList()) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setTypeface(FontUtil.getInstance().getTypeface());
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerReasons.setAdapter(adapter);
		// Starts on the first reason, so a position is already selected before OK can be pressed.
		spinnerReasons.setSelection(0);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialogClickListener != null) {
					dialogClickListener.onClick(ReportCommentDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
				cancel();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the check fails, the dialog stays open and the listener is not called.
				if (checkFieldsAndSendReport()) {
					if (dialogClickListener != null) {
						dialogClickListener.onClick(ReportCommentDialog.this, DialogInterface.BUTTON_POSITIVE);
					}
					// Uses dismiss rather than cancel, so a cancel listener fires only for the
					// Cancel button or a back press.
					dismiss();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		// Hides any keyboard the description field opened, before the window goes away.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
		super.onStop();
	}

	/**
	 * Sends the report when online and the description is filled in.
	 * @return true when the report was handed to the service
	 */
	private boolean checkFieldsAndSendReport() {
		// When offline, this returns false before reading any field, so nothing is sent.
		if (!NetworkUtil.checkInternetConnectivity(getContext())) {
			return false;
		}
		String description = descriptionEditText.getText().toString();
		// Only an empty string fails here; a description made only of spaces, such as " ", passes.
		if (TextUtils.isEmpty(description)) {
			descriptionEditText.requestFocus();
			Toast.makeText(getContext(), R.string.descriptionIsMandatory, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The reporter's name and id come from stored preferences, read through the application
		// context.
		String userName = ZalvirexPreferenceUtils.getUserNickname(getContext().getApplicationContext());
		String userId = ZalvirexPreferenceUtils.getUserId(getContext().getApplicationContext());
		// Maps the spinner position back to its MediaReasons item and sends that item's reason
		// text for this context.
		String reason = adapter.getItem(spinnerReasons.getSelectedItemPosition()).getReason(getContext());
		// The request reuses DeleteMediaRequest, with the comment's row key in the media row key
		// place.
		ReportCommentIntentService.reportComment(getContext(),
				new DeleteMediaRequest(commentModel.getRowKey(), groupId, userName, userId, reason, description));
		return true;
	}
}
