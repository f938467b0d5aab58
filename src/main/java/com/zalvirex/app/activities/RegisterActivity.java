/*
 * Collects an email and password for a new account, validates them, then passes them to
 * RegisterDetailActivity as a RegistrationRequest with the current coordinates and a nickname
 * suggestion. When that screen returns RESULT_OK, onActivityResult reads the completed request
 * back and starts a RegistrationTask. The task posts the request through
 * ServerDAO.userRegistration, stores the returned user id and nickname, and then shows the
 * server's message. A success answer marks the user as logged in; when it also carries results,
 * the OK button of a dialog finishes this screen with RESULT_OK. A link opens LoginActivity
 * instead, and this screen closes when login returns, passing a RESULT_OK on. The activity and the
 * task share the registrationTask and progressDialog fields.
 */
package com.zalvirex.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvirex.app.R;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.requests.RegistrationRequest;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.ZalvirexUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterActivity class where a new user enters email and password to register.
 * 
 */
public class RegisterActivity extends BaseActivity {

	/** used as code for register detail activity. */
	public static final int REGISTER_DETAIL_REQUEST_CODE = 13000;
	/** used as code for login activity. */
	private static final int LOGIN_ACTIVITY_REQUEST_CODE = 13001;

	/** EditText used as email id. */
	private EditText emailEditText;
	/** EditText used as password. */
	private EditText passwordEditText;

	/** RegistrationTask object. */
	private RegistrationTask registrationTask;

    /** Class tag for debugging. */
    public static final String TAG = RegisterActivity.class.getSimpleName();

	/** ProgressDialog. */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_activity);

		TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
		headerTextView.setTypeface(FontUtil.getInstance().getTypeface());
		headerTextView.setText(R.string.Registration_text);

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				finish();
			}
		});

		// Stays the result unless registration succeeds or the login screen returns RESULT_OK.
		setResult(RESULT_CANCELED);

		emailEditText = (EditText) findViewById(R.id.emailEditText);
		passwordEditText = (EditText) findViewById(R.id.password_edit_text);
		Button registerContinueButton = (Button) findViewById(R.id.registerContinueButton);
		TextView emailLabelTextView = (TextView) findViewById(R.id.emailLabelTextView);
		TextView passwordLabelTextView = (TextView) findViewById(R.id.passwordLabelTextView);
		TextView alreadyRegisteredTextView = (TextView) findViewById(R.id.alreadyRegisteredTextView);

		registerContinueButton.setTypeface(FontUtil.getInstance().getTypeface());
		emailLabelTextView.setTypeface(FontUtil.getInstance().getTypeface());
		passwordLabelTextView.setTypeface(FontUtil.getInstance()
				.getTypeface());
		alreadyRegisteredTextView.setTypeface(FontUtil
				.getInstance().getTypeface());

		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());

			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException", e);
		}

		TextView clickHereToLoginTextView = (TextView) findViewById(R.id.clickHereToLoginTextView);
		clickHereToLoginTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				// The request code lets onActivityResult tell the login result apart; that branch
				// closes this screen whatever the login outcome.
				startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST_CODE);
			}
		});

		registerContinueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				String emailStr = emailEditText.getText().toString().trim();
				String passwordStr = passwordEditText.getText().toString()
						.trim();
				// Uses the same checks, in the same order and with the same email pattern, as the
				// login form, but with literal messages instead of string resources.
				if (TextUtils.isEmpty(emailStr)) {
					String message = "Please enter email id";
					ZalvirexUtils.showDialog(RegisterActivity.this, message);
				} else if (TextUtils.isEmpty(passwordStr)) {
					String message = "Please enter password";
					ZalvirexUtils.showDialog(RegisterActivity.this, message);
				} else if (!ZalvirexUtils.isMatch(emailStr,
						"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
					String message = "Please enter valid email id";
					ZalvirexUtils.showDialog(RegisterActivity.this, message);
				} else if (passwordStr.length() < 6) {
					String message = "Password must be atleast of 6 characters";
					ZalvirexUtils.showDialog(RegisterActivity.this, message);
				} else {
					int index = emailStr.indexOf('@');
					String nickNameSuggestion = emailStr.substring(0, index);
					Intent intent = new Intent(RegisterActivity.this,
							RegisterDetailActivity.class);
					// This extra key must match the key read in onActivityResult and in
					// RegisterDetailActivity. Latitude and longitude are taken from ZalvirexUtils at
					// the moment of the tap.
					intent.putExtra("", new RegistrationRequest(emailStr, passwordStr,
                            ZalvirexUtils.CURRENT_LATITUDE, ZalvirexUtils.CURRENT_LONGITUDE,
                            nickNameSuggestion, ""));
					// The detail screen sends its starting intent back as result data, and
					// onActivityResult reads the request from it.
					startActivityForResult(intent,
							REGISTER_DETAIL_REQUEST_CODE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent dataIntent) {

		// Registration starts only when the detail screen returns RESULT_OK; backing out of it
		// leaves this form as it was.
		if (requestCode == REGISTER_DETAIL_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				RegistrationRequest registrationRequest = (RegistrationRequest) dataIntent
						.getSerializableExtra("");
				registrationTask = new RegistrationTask(registrationRequest);
				registrationTask.execute();
			}
		} else if (requestCode == LOGIN_ACTIVITY_REQUEST_CODE) {
			// The login result is passed on, and this screen finishes on either outcome, so
			// cancelling login also leaves registration.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
			finish();
		} else {
			// Any other request code goes to the base class.
			super.onActivityResult(requestCode, resultCode, dataIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (registrationTask != null) {
			// A cancelled task never reaches onPostExecute, so its dialog is closed here.
			progressDialog.dismiss();
			registrationTask.cancel(true);
			// Clearing the field marks that no task is running; onPostExecute does the same after
			// a completed run.
			registrationTask = null;
		}
	}

	/**
	 * Posts one registration request. doInBackground returns the server's JSON answer, or null
	 * when there is no answer or when the task was cancelled before the work began.
	 */
	private class RegistrationTask extends AsyncTask<String, String, JSONObject> {

		private RegistrationRequest registrationRequest;

		public RegistrationTask(RegistrationRequest registrationRequest) {
			this.registrationRequest = registrationRequest;
		}

		@Override
		public void onPreExecute() {
			// The last argument makes the dialog non-cancelable, so only onPostExecute or
			// onDestroy closes it.
			progressDialog = ProgressDialog.show(RegisterActivity.this,
					getString(R.string.registeringUser),
					getString(R.string.pleaseWait), false, false);
		}

		@Override
		public JSONObject doInBackground(String... params) {
			// A task cancelled before this point skips the request entirely and returns null.
			if (isCancelled())
				return null;
			else {

				JSONObject result = ServerDAO.userRegistration(registrationRequest);
				if (result != null) {
					try {
						// optBoolean treats a missing or non-boolean success flag as false, so
						// only an explicit true leads to saving. A missing "result" array throws
						// into the outer catch, which logs it and falls through to return the
						// answer unchanged.
						if (result.optBoolean("success", false)) {
							JSONArray jsonResultArr = result
									.getJSONArray("result");
							if (jsonResultArr != null) {
								// Walks the entries and returns at the first one that has a
								// non-empty UserID and a nickname lookup that succeeds. Each
								// entry's id is saved before that check, so when no lookup
								// succeeds the last id tried stays saved. With entries "17"
								// (lookup throws) and then "42", "17" is saved first, then "42" is
								// saved, its nickname is stored and the loop returns.
								for (int i = 0; i < jsonResultArr.length(); i++) {
									try {

										JSONObject jsonObj = jsonResultArr
												.getJSONObject(i);

										String userId = jsonObj
												.getString("UserID");

										ZalvirexPreferenceUtils.saveUserId(
												RegisterActivity.this, userId);
										if (TextUtils.isEmpty(userId) == false) {
											try {

												String userNick = ServerDAO
														.getUserNickName(userId);
												ZalvirexPreferenceUtils
														.saveUserNickname(
																RegisterActivity.this,
																userNick);
												return result;
											} catch (IOException e) {
												Log.e(TAG,
														"ServerDAO getUserNickName error",
														e);
											}
										}

									} catch (JSONException e) {
										Log.e(TAG,
												"JSONException RegistrationTask doInBackground error",
												e);
									}
								}
							}
						}
					} catch (JSONException e) {
						Log.e(TAG,
								"JSONException RegistrationTask onPostExecute",
								e);
					}
				}
				// Reached when success is false, the array is empty, no entry gave a nickname, or
				// the array lookup threw. onPostExecute still receives the same JSON and decides
				// what to show.
				return result;
			}
		}

		@Override
		public void onPostExecute(final JSONObject result) {
			// The dialog is closed here only for tasks still running; onDestroy closes it for
			// cancelled ones.
			if (!isCancelled()) {

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast toast;
				if (result != null) {
					try {
						if (result.optBoolean("success", false)) {

							// The flag is set before the array is examined, so a success answer
							// with an empty result array still records the login but keeps the
							// screen open with a toast.
							ZalvirexPreferenceUtils.setIsLogin(RegisterActivity.this, true);

							JSONArray jsonResultArr = result
									.getJSONArray("result");
							if (jsonResultArr.length() > 0) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										RegisterActivity.this);
								builder.setMessage(result.getString("message"));
								builder.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// Setting the result and finishing wait for OK, so
												// the caller sees RESULT_OK only after the user has
												// read the server's message.
												setResult(RESULT_OK);
												finish();
											}
										});
								builder.show();

							} else {
								toast = Toast.makeText(RegisterActivity.this,
										result.getString("message"),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						} else {
							toast = Toast.makeText(RegisterActivity.this,
									result.getString("message"),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					} catch (JSONException e) {
						// A missing "message" key ends up here with only a log entry; apart from
						// the dismissed progress dialog the user sees nothing.
						Log.e(TAG,
								"JSONException RegistrationTask onPostExecute",
								e);
					}
				} else {
					toast = Toast.makeText(RegisterActivity.this,
							R.string.operationFailed, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

				// Runs after every uncancelled completion, success or not, so onDestroy finds no
				// task to cancel and no dialog to dismiss.
				registrationTask = null;

			}

		}
	}

    public static final String GA_TAG = "ZalvirexAndroid RegisterActivity Screen";
}
