/*
 * Offers the user three choices, register, log in or the Facebook button, and forwards the chosen
 * one to a SignInInterface before closing. The header text depends on two optional inputs. A
 * non-empty caller-supplied header always wins; otherwise the default text depends on whether an
 * invite group ID was given. onStart sends a screen-view hit when the context is an Activity.
 */
package com.zalvirex.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.enums.GoogleAnalyticsScreens;
import com.zalvirex.app.interfaces.SignInInterface;
import com.zalvirex.app.utils.FontUtil;

public class SignInDialog extends Dialog {

	public static final String GA_TAG = "ZalvirexAndroid Sign In Dialog";
	/**
	 * May be null; clicks then only dismiss the dialog.
	 */
	private SignInInterface signInInterface = null;
	/**
	 * -1 means no invite group; the constructor taking only a header and an interface leaves it at
	 * -1.
	 */
	private int inviteGroupId = -1;

	private Button registerButton = null;
	private ImageButton facebookButton = null;
	private Button loginButton = null;
	/**
	 * Optional header; null or empty falls back to a string resource.
	 */
	private String headerText = null;

	private Context context = null;

    /**
     * Shared by all three buttons, which it tells apart by view ID. It reads the button fields set
     * in onCreate, so it relies on clicks arriving only after the dialog is created.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

			if(signInInterface != null) {
				if (view.getId() == registerButton.getId()) {
					signInInterface.registerUser();
				} else if (view.getId() == facebookButton.getId()) {
					signInInterface.loginOrRegisterWithFacebook();
				} else if (view.getId() == loginButton.getId()) {
					signInInterface.loginUser();
				}
			}

            // Dismisses after any click, whether or not a callback ran.
            SignInDialog.this.dismiss();
        }
    };


	/**
	 * Leaves headerText null, so the header always comes from a string resource chosen by
	 * inviteGroupId.
	 */
	public SignInDialog(Context context, int inviteGroupId, SignInInterface signInInterface) {
        super(context, R.style.DialogThemeStyle);
		this.signInInterface = signInInterface;
		this.context = context;
		this.inviteGroupId = inviteGroupId;
    }


	/**
	 * Create Sign in dialog, it includes pressing options.
	 * @param context activity context
	 * @param inviteGroupId group identifier in case user opens it from invite to
	 * @param signInInterface listener for events
	 */
	public SignInDialog(Context context, String headerText, int inviteGroupId, SignInInterface signInInterface) {
		super(context, R.style.DialogThemeStyle);
		this.signInInterface = signInInterface;
		this.context = context;
		this.inviteGroupId = inviteGroupId;
		this.headerText = headerText;
	}


	public SignInDialog(Context context, String headerText, SignInInterface signInInterface) {
		super(context, R.style.DialogThemeStyle);
		this.signInInterface = signInInterface;
		this.context = context;
		this.headerText = headerText;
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

		View view = getLayoutInflater().inflate(R.layout.sign_in_dialog, null);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);

		TextView headerTextView = (TextView) this.findViewById(R.id.headerTextView);
		headerTextView.setTypeface(FontUtil.getInstance().getTypeface());

		// Example: inviteGroupId 5 with a null header shows registerLoginInvite, while -1 with a
		// non-empty header shows that header.
		if(inviteGroupId == -1) {

			if(TextUtils.isEmpty(headerText)) {
				headerTextView.setText(this.context.getString(R.string.registerLogin));
			} else {
				headerTextView.setText(headerText);
			}

		} else {
			if(TextUtils.isEmpty(headerText)) {
				headerTextView.setText(this.context.getString(R.string.registerLoginInvite));
			} else {
				headerTextView.setText(headerText);
			}
		}

		// The Facebook button is an ImageButton, so unlike the other two it gets no typeface.
		facebookButton = (ImageButton) this.findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(clickListener);

		registerButton = (Button) view.findViewById(R.id.registerButton);
        registerButton.setTypeface(FontUtil.getInstance().getTypeface());
        registerButton.setOnClickListener(clickListener);
		
		loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setTypeface(FontUtil.getInstance().getTypeface());
        loginButton.setOnClickListener(clickListener);

	}


}
