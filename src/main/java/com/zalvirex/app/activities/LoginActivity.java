/*
 * Shows a sign-in form, checks the entered email and password on the device, then sends them to
 * the server through a LoginAsyncTask. The welcome button's click handler runs the checks in a
 * fixed order and starts the task only when all of them pass. The task shows a progress dialog,
 * calls ServerDAO.userLogin and, when the response holds a non-empty user list, stores the first
 * user's id and nickname in preferences. A successful response saves the email and a logged-in
 * flag, then finishes with RESULT_OK; any other outcome shows an error dialog. The activity and
 * the task share the progressDialog field.
 */
package com.zalvirex.app.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.UserModel;
import com.zalvirex.app.models.requests.LoginRequest;
import com.zalvirex.app.models.response.LoginResponse;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.AsyncTask;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.ZalvirexUtils;

import java.io.IOException;
import java.util.List;

public class LoginActivity extends BaseActivity {

	private TextView emailTextView;
	private TextView passwordTextView;
	private TextView loginTextView;
	private EditText emailEditText;
	private EditText passwordEditText;
	private Button welcome;
	private ImageView backButton;

	/**
	 * Holds the last task started so onDestroy can cancel it; it stays null until the first valid
	 * submit, and each valid tap replaces it with a new task.
	 */
	private LoginAsyncTask loginAsyncTask = null;
	/**
	 * Created by the task's onPreExecute and dismissed in its onPostExecute; null until a task
	 * runs.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// To hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login_activity_layout);

		// Stays the result when the user leaves by the back arrow or system back; only a
		// successful login response replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		welcome = (Button) findViewById(R.id.welcome_button);
		backButton = (ImageView) findViewById(R.id.backButtonLogin);

		welcome.setTypeface(FontUtil.getInstance().getTypeface());

		emailTextView = (TextView) findViewById(R.id.email_text_view);
		passwordTextView = (TextView) findViewById(R.id.password_text_view);
		loginTextView = (TextView) findViewById(R.id.login_text_view);
		emailTextView.setTypeface(FontUtil.getInstance().getTypeface());
		passwordTextView.setTypeface(FontUtil.getInstance().getTypeface());
		loginTextView.setTypeface(FontUtil.getInstance().getTypeface());

		emailEditText = (EditText) findViewById(R.id.email_edit_text);
		passwordEditText = (EditText) findViewById(R.id.password_edit_text);
		emailEditText.setTypeface(FontUtil.getInstance().getTypeface());
		passwordEditText.setTypeface(FontUtil.getInstance().getTypeface());

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		welcome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // Google Analytics.
                Tracker gaTracker = ((ZalvirexApplication)getApplication()).getGaTracker();
                // Sent on every tap before validation, so taps that fail the checks are counted as
                // well.
                gaTracker.send(new HitBuilders.EventBuilder().setCategory(GA_TAG).setAction("Welcome button").build());

				String emailStr = emailEditText.getText().toString().trim();
				String passwordStr = passwordEditText.getText().toString()
						.trim();
				if (TextUtils.isEmpty(emailStr)) {
					String message = LoginActivity.this
							.getString(R.string.pleaseEnterEmail);
					ZalvirexUtils.showDialog(LoginActivity.this, message);
				} else if (TextUtils.isEmpty(passwordStr)) {
					String message = LoginActivity.this
							.getString(R.string.pleaseEnterPasswd);
					ZalvirexUtils.showDialog(LoginActivity.this, message);
				} else if (!ZalvirexUtils.isMatch(emailStr,
						"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
					String message = LoginActivity.this
							.getString(R.string.pleaseEnterValidEmail);
					ZalvirexUtils.showDialog(LoginActivity.this, message);
				} else if (passwordStr.length() < 6) {
					String message = LoginActivity.this
							.getString(R.string.passwdMinLenght);
					ZalvirexUtils.showDialog(LoginActivity.this, message);
				} else {

					// Reads both fields again the same way as above, so the values sent are the
					// trimmed strings that just passed validation.
					emailStr = emailEditText.getText().toString().trim();
					passwordStr = passwordEditText.getText().toString().trim();
					LoginRequest loginRequest = new LoginRequest(emailStr, "",
							passwordStr);
					loginAsyncTask = new LoginAsyncTask(loginRequest);
					loginAsyncTask.execute();
				}

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling matters because onPostExecute checks isCancelled and then skips dialogs,
		// saving and finish, doing nothing but closing the progress dialog.
		if (loginAsyncTask != null) {
			loginAsyncTask.cancel(true);
		}
		ZalvirexUtils.hideSoftKeyboard(LoginActivity.this);
	}

	/**
	 * Runs one login request; its result is the server's LoginResponse, or null when the server
	 * call throws IOException.
	 */
	private class LoginAsyncTask extends AsyncTask<Void, Void, LoginResponse> {

		LoginRequest loginRequest;

		public LoginAsyncTask(LoginRequest loginRequest) {
			this.loginRequest = loginRequest;
		}

		@Override
		public void onPreExecute() {

			// No dialog is shown when the task was cancelled before it started; the last argument
			// makes it non-cancelable, so only onPostExecute closes it.
			if (!isCancelled()) {
				progressDialog = ProgressDialog.show(LoginActivity.this,
						getString(R.string.loggingIn),
						getString(R.string.pleaseWait), false, false);
			}
		}

		@Override
		public LoginResponse doInBackground(Void... params) {

			LoginResponse response;
			try {
                // The id and nickname are saved here, before onPostExecute looks at the success
                // flag, whenever the result list is non-empty, and only the first user counts. For
                // a list whose first user has id 42, "42" is saved and that id's nickname is then
                // fetched. An IOException from the nickname call reaches the same catch, so the
                // response becomes null and the generic error shows although the id is already
                // saved.
                response = ServerDAO.userLogin(loginRequest);
                if(response!=null) {
                    List<UserModel> userModelList = response.getResult();

                    if(userModelList !=null && !userModelList.isEmpty()) {
                        int userId = userModelList.get(0).getUserId();
                        ZalvirexPreferenceUtils.saveUserId(LoginActivity.this, String.valueOf(userId));
                        String userNickname = ServerDAO.getUserNickName(String.valueOf(userId));
                        ZalvirexPreferenceUtils.saveUserNickname(LoginActivity.this, userNickname);
                    }
                }
			} catch (IOException e) {
				response = null;
				Log.e(TAG, "userLogin Error", e);
			}
			return response;
		}

		@Override
		public void onPostExecute(LoginResponse result) {

			// The dialog is closed before the isCancelled check, so a task that gets here after
			// cancellation still removes it.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!isCancelled()) {
				// A null result means the server call threw. Success saves the email from the
				// request plus the login flag and returns RESULT_OK. Any other response clears the
				// form and shows the server's message, or the generic error when that message is
				// empty.
				if (result == null) {
					ZalvirexUtils.showDialog(LoginActivity.this,
							getString(R.string.loginError));
				} else if (result.isSuccess()) {
					ZalvirexPreferenceUtils.saveEmailId(LoginActivity.this,
							loginRequest.getEmail());
					ZalvirexPreferenceUtils.setIsLogin(LoginActivity.this, true);
					setResult(RESULT_OK);
					finish();
				} else {
					// Both fields are cleared after a rejected login, so the user must type the
					// email again too.
					emailEditText.setText("");
					passwordEditText.setText("");

					if (TextUtils.isEmpty(result.getMessage())) {
						ZalvirexUtils.showDialog(LoginActivity.this,
								getString(R.string.loginError));
					} else {
						ZalvirexUtils.showDialog(LoginActivity.this,
								result.getMessage());
					}
				}
			}
		}
	}

    /**
     * Category for the analytics event sent by the welcome button.
     */
    public static final String GA_TAG = "ZalvirexAndroid Login Screen";

    /** Class tag for debugging. */
    public static final String TAG = LoginActivity.class.getSimpleName();
}
