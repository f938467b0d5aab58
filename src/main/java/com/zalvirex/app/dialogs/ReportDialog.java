/*
 * Shows a dialog where the user picks a reason for reporting a media item and types a description,
 * then hands the report to ReportMediaIntentService. onCreate builds the views from the
 * reasons_dialog layout and wires the two buttons. The OK button calls checkFieldsAndSendReport,
 * and only when that returns true is the listener told BUTTON_POSITIVE and the dialog dismissed.
 * onStart sends a screen-view hit to the analytics tracker each time the dialog starts, and onStop
 * hides the soft keyboard. The MediaModel passed in supplies both the displayed image ID and the
 * keys of the request.
 */
package com.zalvirex.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.models.requests.DeleteMediaRequest;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.services.ReportMediaIntentService;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.NetworkUtil;

public class ReportDialog extends Dialog {

	public static final String GA_TAG = "ZalvirexAndroid Report Image Screen";
	/**
	 * Optional caller callback, may be null; it is told BUTTON_NEGATIVE on cancel and
	 * BUTTON_POSITIVE after a report has been handed to the service.
	 */
	private DialogInterface.OnClickListener dialogClickListener = null;

	/**
	 * Media being reported; it must be non-null by onCreate, because its group ID and row key are
	 * read there and again when sending.
	 */
	private MediaModel mediaModel = null;

	private Spinner spinnerReasons;
	/**
	 * Kept as a field so checkFieldsAndSendReport can map the spinner's selected position back to
	 * a MediaReasons item.
	 */
	private ArrayAdapter<MediaReasons> adapter;
	/**
	 * Constructor context, used in onStart to reach the application's tracker.
	 */
	private Context context;

	/**
	 * Assigned in onCreate and read in onStop and on send, so both of those assume onCreate has
	 * already run.
	 */
	private EditText descriptionEditText;

	/**
	 * Create report image dialog
	 * @param context activity context
	 * @param dialogClickListener result listener
	 * @param mediaModel media model
	 */
	public ReportDialog(Context context, DialogInterface.OnClickListener dialogClickListener, MediaModel mediaModel) {
		super(context, R.style.DialogThemeStyle);
		this.dialogClickListener = dialogClickListener;
		this.mediaModel = mediaModel;
		this.context = context;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The tracker is looked up only when the context is an Activity; for any other context no
		// hit is sent.
		Tracker gaTracker = null;
		if(context instanceof Activity) {
			gaTracker = ((ZalvirexApplication) ((Activity) context).getApplication()).getGaTracker();
		} else if(context instanceof FragmentActivity) {
			gaTracker = ((ZalvirexApplication) ((FragmentActivity) context).getApplication()).getGaTracker();
		}

		if(gaTracker != null) {
			// The screen name comes from GoogleAnalyticsScreens, keyed by this class's full name.
			gaTracker.setScreenName(GoogleAnalyticsScreens.getInstance().get(getClass().getName()));
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	/**
	 * Create the dialog
	 * @param savedInstanceState
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);

        View view = getLayoutInflater().inflate(R.layout.reasons_dialog, null);

		// requestWindowFeature must come before setContentView, because the platform rejects
		// feature requests once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);

		TextView headerReportTextView = (TextView) this.findViewById(R.id.headerReportTextView);
        TextView imageIdTextView = (TextView) this.findViewById(R.id.imageIdTextView);
		TextView reasonLabelTextView = (TextView) this.findViewById(R.id.reasonLabelTextView);
		TextView descriptionLabelTextView = (TextView) this.findViewById(R.id.descriptionLabelTextView);

		headerReportTextView.setTypeface(FontUtil.getInstance().getTypeface());
        imageIdTextView.setTypeface(FontUtil.getInstance().getTypeface());
		reasonLabelTextView.setTypeface(FontUtil.getInstance().getTypeface());
		descriptionLabelTextView.setTypeface(FontUtil.getInstance().getTypeface());

		//Set text
        imageIdTextView.setText(getContext().getString(R.string.imageID) + " "
                                + mediaModel.getGroupId() + "_" +  mediaModel.getRowKey());

		descriptionEditText = (EditText)  this.findViewById(R.id.descriptionEditText);
		descriptionEditText.setTypeface(FontUtil.getInstance().getTypeface());
		spinnerReasons = (Spinner)  this.findViewById(R.id.spinnerReasons);

		//Create adapter
		adapter = new ArrayAdapter<MediaReasons>(getContext(),
				android.R.layout.simple_spinner_item, MediaReasons.getMediaReasonsList()){
			// Only the collapsed spinner row gets the app typeface here; getDropDownView is left
			// as the ArrayAdapter default.
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);

				textView.setTypeface(FontUtil.getInstance().getTypeface());
				return view;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerReasons.setAdapter(adapter);
		// Starts on the first reason so the selected position is valid when OK is pressed, as long
		// as the reasons list is non-empty.
		spinnerReasons.setSelection(0);

		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setTypeface(FontUtil.getInstance().getTypeface());
		cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogClickListener != null) {
					dialogClickListener.onClick(ReportDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
				// cancel() rather than dismiss() also fires any OnCancelListener registered on the
				// dialog before it closes.
				ReportDialog.this.cancel();
			}
		});

		Button okButton = (Button) view.findViewById(R.id.okButton);
		okButton.setTypeface(FontUtil.getInstance().getTypeface());
		okButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
                // On false the dialog stays open: either there is no connection or the description
                // is empty.
                if(checkFieldsAndSendReport()) {
                    if (dialogClickListener != null) {
                        dialogClickListener.onClick(ReportDialog.this, DialogInterface.BUTTON_POSITIVE);
                    }
                    ReportDialog.this.dismiss();
                }
			}
		});

    }

	@Override
	protected void onStop() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the description field's window token to hide any keyboard that field opened, before
		// the dialog stops.
		imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);

		super.onStop();
	}

    /**
     * Check field on valid value
     * @return value
     */
    private boolean checkFieldsAndSendReport(){

        // Starts false, so every path that does not hand off a report returns false.
        boolean result = false;
        // When offline, nothing is shown to the user and the method returns false, leaving the
        // dialog open.
        if(NetworkUtil.checkInternetConnectivity(getContext())) {
            String reasonDescription = descriptionEditText.getText().toString();

			// TextUtils.isEmpty rejects only null or zero-length text, so a description made only
			// of spaces passes.
			if (TextUtils.isEmpty(reasonDescription)) {
				descriptionEditText.requestFocus();
				Toast.makeText(getContext(), R.string.descriptionIsMandatory, Toast.LENGTH_SHORT).show();
			} else {

				String currentUserName = ZalvirexPreferenceUtils.getUserNickname(getContext().getApplicationContext());
				String currentUserId = ZalvirexPreferenceUtils.getUserId(getContext().getApplicationContext());

				// Maps the spinner position back through the adapter; with the default selection 0
				// this is the first item of MediaReasons.getMediaReasonsList(), turned into text
				// by getReason with the current context.
				String reasonType = adapter.getItem(spinnerReasons.getSelectedItemPosition()).getReason(getContext());

				// Request fields in order: row key, group ID, nickname and user ID from
				// preferences, reason text, and the typed description.
				DeleteMediaRequest report = new DeleteMediaRequest(mediaModel.getRowKey(), mediaModel.getGroupId(), currentUserName, currentUserId, reasonType, reasonDescription);
				// The service does the sending, so true here means only that the request was
				// handed to it.
				ReportMediaIntentService.reportMedia(getContext(), report);
				result = true;
			}
        }

        return result;
    }
}
