/*
 * Tells the user that the installed version is blocked or out of date and offers to open the app's
 * store page. The constructor picks the message from the VersionPermission value, and onCreate
 * renders it as HTML followed by a link built from the package name. Back press and outside touch
 * do not close the dialog. The cancel button, labelled exit for BLOCK, reports BUTTON_NEGATIVE and
 * cancels. The OK button opens the store and reports BUTTON_POSITIVE without closing.
 */
package com.zalvirex.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.enums.GoogleAnalyticsScreens;
import com.zalvirex.app.enums.VersionPermission;
import com.zalvirex.app.utils.FontUtil;

public class VersionDialog extends Dialog {

    public static final String GA_TAG = "ZalvirexAndroid Version Screen";
    private DialogInterface.OnClickListener dialogClickListener = null;

    /**
     * Stays empty for any VersionPermission other than BLOCK or WARNING, leaving only the upgrade
     * link in the body.
     */
    private String text = "";
    private VersionPermission versionPermission;
	private Context context;

	/**
	 * Create the dialog
	 *
	 * @param context             activity context
	 * @param dialogClickListener listener to close dialog
	 * @param versionPermission   version check result
	 */
    public VersionDialog(Context context, DialogInterface.OnClickListener dialogClickListener, VersionPermission versionPermission) {
        super(context, R.style.DialogThemeStyle);
		this.dialogClickListener = dialogClickListener;
        this.versionPermission = versionPermission;

        // getContext() is already usable here because super() has run, even though the context
        // field is only set afterwards.
        if(versionPermission == VersionPermission.BLOCK) {
            text = getContext().getString(R.string.blockVersionMessage);
        } else if(versionPermission == VersionPermission.WARNING) {
            text = getContext().getString(R.string.warningVersionMessage);
        }
		this.context = context;
    }

	@Override
	protected void onStart() {
		super.onStart();
		Tracker gaTracker = null;
		if(context instanceof Activity) {
			gaTracker = ((ZalvirexApplication) ((Activity) context).getApplication()).getGaTracker();
		} else if(context instanceof FragmentActivity) {
			gaTracker = ((ZalvirexApplication) ((FragmentActivity) context).getApplication()).getGaTracker();
		}

		if(gaTracker != null) {
			gaTracker.setScreenName(GoogleAnalyticsScreens.getInstance().get(getClass().getName()));
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so back press and outside touch do nothing and the buttons are the only
		// way out.
		setCancelable(false);

        final String packageName = getContext().getApplicationContext().getPackageName();
        // The market scheme asks the store app to open the details page for this app's package.
        final String urlForApp = "market://details?id=" + packageName ;

		View view = getLayoutInflater().inflate(R.layout.version_dialog, null);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);

        TextView headerTextView = (TextView) this.findViewById(R.id.headerTextView);
        TextView textTextView = (TextView) this.findViewById(R.id.textTextView);

        textTextView.setTypeface(FontUtil.getInstance().getTypeface());
        headerTextView.setTypeface(FontUtil.getInstance().getTypeface());

        // The message and a link to urlForApp are wrapped in HTML; LinkMovementMethod below makes
        // the link tappable, so it opens the same page as the OK button.
        textTextView.setText(Html.fromHtml("<html>" + text + "<br>" + "<a href=\"" + urlForApp + "\">" + this.getContext().getString(R.string.clickToUpgrade) + ".</a>" + "</html>"));
        textTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setTypeface(FontUtil.getInstance().getTypeface());

        // Only BLOCK relabels the button; for WARNING it keeps its layout text.
        if(versionPermission == VersionPermission.BLOCK) {
            cancelButton.setText(R.string.exit);
        }

        cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogClickListener != null) {
					dialogClickListener.onClick(VersionDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
				// cancel() also fires any OnCancelListener, even though the dialog is not
				// cancelable by back press.
				VersionDialog.this.cancel();
			}
		});

        Button okButton = (Button) view.findViewById(R.id.okButton);
        okButton.setTypeface(FontUtil.getInstance().getTypeface());
		okButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent( Intent.ACTION_VIEW,
						Uri.parse(urlForApp));
                // The dialog is not dismissed here, so it is still showing when the user comes
                // back from the store, or at once when there is no store to open.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(VersionDialog.class.getSimpleName(), "No store for " + urlForApp, e);
                }
				// The listener is told BUTTON_POSITIVE even when no store activity was found.
				if (dialogClickListener != null) {
					dialogClickListener.onClick(VersionDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});

	}

}
