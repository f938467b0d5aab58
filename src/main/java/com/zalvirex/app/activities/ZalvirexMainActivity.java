/*
 * Lists groups fetched by FetchGroupsTask, using the login state and the static coordinates, and
 * opens GroupDetailActivity for the tapped group. Launch extras may carry an invite, either as a
 * group id or as a hash that GetInviteTask resolves; both paths set inviteGroupId and
 * inviteIsPublic and call startInvite. When nobody is logged in, startInvite shows a sign-in
 * dialog; login, registration or Facebook sign-in all end in onSignedIn, which reloads the list
 * and runs the join. onActivityResult routes each request code to its next step and passes any
 * other code to the active Facebook session.
 */
package com.zalvirex.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.zalvirex.app.R;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.dialogs.SignInDialog;
import com.zalvirex.app.interfaces.SignInInterface;
import com.zalvirex.app.models.InviteModel;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.UserModel;
import com.zalvirex.app.models.requests.JoinGroupRequest;
import com.zalvirex.app.models.requests.LoginRequest;
import com.zalvirex.app.models.requests.RegistrationRequest;
import com.zalvirex.app.models.response.GetInviteResponse;
import com.zalvirex.app.models.response.JoinGroupResponse;
import com.zalvirex.app.models.response.LoginResponse;
import com.zalvirex.app.parsing.ZalvirexParsing;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.AsyncTask;
import com.zalvirex.app.utils.NetworkUtil;
import com.zalvirex.app.utils.ZalvirexUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * The user's groups (nearby groups when not logged in), the way to join or create one, and the
 * invite flow started by the splash's deep-link extras.
 */
public class ZalvirexMainActivity extends BaseActivity
{
	public static final String TAG = ZalvirexMainActivity.class.getSimpleName();

	/** LoginActivity and RegisterActivity, started to sign in before an invite join. */
	public static final int SIGN_IN_REQUEST_CODE = 14001;
	/** RegisterDetailActivity, for a Facebook user the server does not know. */
	public static final int REGISTER_DETAIL_REQUEST_CODE = 14002;
	/**
	 * A RESULT_OK from JoinOrCreateGroupActivity reloads the list.
	 */
	public static final int JOIN_OR_CREATE_REQUEST_CODE = 14003;

	private ListView groupsListView;
	private TextView emptyGroupsTextView;
	private View logoutButton;

	/**
	 * The fetch in flight, or null; kept so that a new load or onDestroy can cancel it.
	 */
	private FetchGroupsTask fetchGroupsTask;

	/** Group of the pending invite, -1 when there is none. */
	private int inviteGroupId = -1;
	/**
	 * Chooses between joining at once and asking for the private group's answer first.
	 */
	private boolean inviteIsPublic = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// The location is looked up only while both coordinates are still 0. The first provider,
		// in getAllProviders order, that has a last known fix supplies them. Without permission,
		// the SecurityException is logged and the coordinates stay 0.
		if (ZalvirexUtils.CURRENT_LATITUDE == 0 && ZalvirexUtils.CURRENT_LONGITUDE == 0)
		{
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			try
			{
				for (String provider : locationManager.getAllProviders())
				{
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null)
					{
						ZalvirexUtils.CURRENT_LATITUDE = location.getLatitude();
						ZalvirexUtils.CURRENT_LONGITUDE = location.getLongitude();
						break;
					}
				}
			} catch (SecurityException e)
			{
				Log.e(TAG, "No location permission", e);
			}
		}

		// One listener serves both the button and the empty-list text.
		View.OnClickListener joinOrCreateClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(new Intent(ZalvirexMainActivity.this, JoinOrCreateGroupActivity.class),
						JOIN_OR_CREATE_REQUEST_CODE);
			}
		};
		findViewById(R.id.joinOrCreateButton).setOnClickListener(joinOrCreateClickListener);
		emptyGroupsTextView = (TextView) findViewById(R.id.emptyGroupsTextView);
		emptyGroupsTextView.setOnClickListener(joinOrCreateClickListener);

		findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(ZalvirexMainActivity.this, AboutActivity.class));
			}
		});
		findViewById(R.id.contactUsButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(ZalvirexMainActivity.this, ContactUsActivity.class));
			}
		});
		logoutButton = findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// loadGroups re-reads the login state, so after logout the button is hidden and
				// the list is fetched without a user id.
				ZalvirexPreferenceUtils.logout(ZalvirexMainActivity.this);
				loadGroups();
			}
		});

		groupsListView = (ListView) findViewById(R.id.groupsListView);
		groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(ZalvirexMainActivity.this, GroupDetailActivity.class);
				// The group goes under the key GroupDetailActivity reads in its onCreate.
				intent.putExtra(FullImageActivity.CURRENT_GROUP_PARAM, (MainGroupListBean) parent.getItemAtPosition(position));
				startActivity(intent);
			}
		});

		loadGroups();

		// The invite is handled once, not again when the activity is recreated.
		Bundle extras = getIntent().getExtras();
		if (savedInstanceState == null && extras != null)
		{
			// A group id extra takes precedence; the hash is used only when no id is present.
			String hash = extras.getString("INVITE_TO_GROUP_HASH_PARAM");
			if (extras.containsKey("INVITE_TO_GROUP_PARAM"))
			{
				inviteGroupId = extras.getInt("INVITE_TO_GROUP_PARAM");
				// The group counts as public when the flag extra is absent.
				inviteIsPublic = extras.getBoolean("INVITE_TO_GROUP_IS_PUBLIC_PARAM", true);
				startInvite();
			} else if (!TextUtils.isEmpty(hash))
			{
				new GetInviteTask(hash).execute();
			}
		}
	}

	private void loadGroups()
	{
		// The old adapter is dropped and any earlier fetch is cancelled, so a stale answer cannot
		// replace a newer one. With no connectivity the list stays empty and the empty text stays
		// hidden.
		logoutButton.setVisibility(ZalvirexPreferenceUtils.isLogin(this) ? View.VISIBLE : View.GONE);
		emptyGroupsTextView.setVisibility(View.GONE);
		groupsListView.setAdapter(null);
		if (fetchGroupsTask != null)
		{
			fetchGroupsTask.cancel(true);
			fetchGroupsTask = null;
		}
		if (NetworkUtil.checkInternetConnectivity(this))
		{
			fetchGroupsTask = new FetchGroupsTask();
			fetchGroupsTask.execute();
		}
	}

	private void showGroups(List<MainGroupListBean> groups)
	{
		// Expects a non-null list; an empty one shows the text that opens join or create.
		emptyGroupsTextView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
		groupsListView.setAdapter(new ArrayAdapter<MainGroupListBean>(this, R.layout.main_group_list_item, groups)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.main_group_list_item, parent, false);
				MainGroupListBean group = getItem(position);
				((TextView) view.findViewById(R.id.groupNameTextView)).setText(group.getGroupName());
				((TextView) view.findViewById(R.id.membersTextView)).setText(
						getString(R.string.mainMembers, group.getNumberOfMembers()));
				((TextView) view.findViewById(R.id.timeTextView)).setText(
						ZalvirexUtils.getCurrentTimeStamp(ZalvirexMainActivity.this, group.getTimeStamp()));
				return view;
			}
		});
	}

	/**
	 * Joins the invite's group when logged in; otherwise signs in first and joins on return.
	 */
	private void startInvite()
	{
		// A logged-in user joins at once with the stored user id.
		if (ZalvirexPreferenceUtils.isLogin(this))
		{
			joinInviteGroup();
			return;
		}
		// Login and registration return through SIGN_IN_REQUEST_CODE to onActivityResult, which
		// calls onSignedIn on RESULT_OK.
		SignInDialog signInDialog = new SignInDialog(this, inviteGroupId, new SignInInterface()
		{
			@Override
			public void registerUser()
			{
				startActivityForResult(new Intent(ZalvirexMainActivity.this, RegisterActivity.class), SIGN_IN_REQUEST_CODE);
			}

			@Override
			public void loginUser()
			{
				startActivityForResult(new Intent(ZalvirexMainActivity.this, LoginActivity.class), SIGN_IN_REQUEST_CODE);
			}

			@Override
			public void loginOrRegisterWithFacebook()
			{
				if (NetworkUtil.checkInternetConnectivity(ZalvirexMainActivity.this))
				{
					// The Facebook login activity's result comes back through the default branch
					// of onActivityResult, which forwards it to the active session so that this
					// callback runs.
					FullImageActivity.openActiveSession(ZalvirexMainActivity.this, true, new Session.StatusCallback()
					{
						@Override
						public void call(Session session, SessionState state, Exception exception)
						{
							if (session.isOpened())
							{
								requestFacebookUser(session);
							}
						}
					}, FullImageActivity.FB_PERMISSIONS);
				}
			}
		});
		signInDialog.setCancelable(true);
		signInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		signInDialog.show();
	}

	/**
	 * Asks /me for the Facebook id and e-mail and logs in with them, as the join and create
	 * screens do.
	 */
	private void requestFacebookUser(Session session)
	{
		Request.newMeRequest(session, new Request.GraphUserCallback()
		{
			@Override
			public void onCompleted(GraphUser user, Response response)
			{
				if (user != null)
				{
					try
					{
						// A missing e-mail throws JSONException; an e-mail without '@' makes
						// substring throw, since indexOf returns -1. Both are caught below and
						// sign-in stops after the log. For an '@' at index 5, the nickname
						// suggestion is the first five characters.
						String email = response.getGraphObject().getInnerJSONObject().getString("email");
						new FacebookLoginTask(new LoginRequest(email, user.getId(), ""),
								email.substring(0, email.indexOf('@'))).execute();
					} catch (Exception e)
					{
						Log.e(TAG, "Facebook user without e-mail", e);
					}
				}
			}
		}).executeAsync();
	}

	/**
	 * Reloading first shows the logout button and the user's own groups; the join then runs with
	 * the newly saved user id.
	 */
	private void onSignedIn()
	{
		loadGroups();
		joinInviteGroup();
	}

	/**
	 * A public group is joined at once; a private one asks for the answer to its question first.
	 */
	private void joinInviteGroup()
	{
		// A public group is joined with an empty answer.
		if (inviteIsPublic)
		{
			new JoinGroupTask("").execute();
			return;
		}
		final EditText answerEditText = new EditText(this);
		new AlertDialog.Builder(this)
				.setMessage(R.string.mainPrivateGroupAnswer)
				.setView(answerEditText)
				.setPositiveButton(R.string.mainJoin, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The answer is trimmed. Cancel leaves inviteGroupId set, so the invite
						// stays pending.
						new JoinGroupTask(answerEditText.getText().toString().trim()).execute();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result other than RESULT_OK for the three own codes is ignored.
		switch (requestCode)
		{
			case JOIN_OR_CREATE_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{
					loadGroups();
				}
				break;
			case SIGN_IN_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{
					onSignedIn();
				}
				break;
			case REGISTER_DETAIL_REQUEST_CODE:
				// The request is read back from the same empty-string key that FacebookLoginTask
				// used to send it.
				if (resultCode == RESULT_OK)
				{
					// RegisterDetailActivity hands back its own intent, with the nickname set.
					new RegistrationTask((RegistrationRequest) data.getSerializableExtra("")).execute();
				}
				break;
			// Codes not listed here include the Facebook login activity's result. It is handed to
			// the active session, which then calls the StatusCallback.
			default:
				super.onActivityResult(requestCode, resultCode, data);
				if (Session.getActiveSession() != null)
				{
					Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				}
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After cancelling, the task's onPostExecute skips showGroups, so the finished activity's
		// views are not touched.
		if (fetchGroupsTask != null)
		{
			fetchGroupsTask.cancel(true);
			fetchGroupsTask = null;
		}
	}

	private class FetchGroupsTask extends AsyncTask<Void, Void, List<MainGroupListBean>>
	{
		@Override
		protected List<MainGroupListBean> doInBackground(Void... params)
		{
			Context context = ZalvirexMainActivity.this;
			// Runs in the background and picks the endpoint by the login state at the time it
			// runs: with login the user id is sent along with the coordinates.
			if (ZalvirexPreferenceUtils.isLogin(context))
			{
				return ZalvirexParsing.getMainListDataWithLogin(context, ZalvirexUtils.CURRENT_LATITUDE,
						ZalvirexUtils.CURRENT_LONGITUDE, ZalvirexPreferenceUtils.getUserId(context));
			}
			return ZalvirexParsing.getMainListData(context, ZalvirexUtils.CURRENT_LATITUDE,
					ZalvirexUtils.CURRENT_LONGITUDE);
		}

		@Override
		protected void onPostExecute(List<MainGroupListBean> groups)
		{
			// A cancelled task leaves the field alone, because loadGroups may already have stored
			// its replacement there.
			if (!isCancelled())
			{
				fetchGroupsTask = null;
				showGroups(groups);
			}
		}
	}

	/**
	 * Finds the group a hash invite points to.
	 */
	private class GetInviteTask extends AsyncTask<Void, Void, GetInviteResponse>
	{
		private String hash;

		GetInviteTask(String hash)
		{
			this.hash = hash;
		}

		@Override
		protected GetInviteResponse doInBackground(Void... params)
		{
			try
			{
				// An IOException yields null, which onPostExecute shows as the general failure
				// message.
				return ServerDAO.getInvite(hash);
			} catch (IOException e)
			{
				Log.e(TAG, "getInvite error", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(GetInviteResponse response)
		{
			if (response == null)
			{
				ZalvirexUtils.showDialog(ZalvirexMainActivity.this, getString(R.string.operationFailed));
			} else if (response.isSuccess() && response.getResult() != null && !response.getResult().isEmpty())
			{
				// Only the first invite in the result is used; its private flag is inverted into
				// inviteIsPublic before the same startInvite as the extras path.
				InviteModel invite = response.getResult().get(0);
				inviteGroupId = invite.getGroupId();
				inviteIsPublic = !invite.isPrivate();
				startInvite();
			} else
			{
				// An unsuccessful answer or an empty result shows the server's message.
				ZalvirexUtils.showDialog(ZalvirexMainActivity.this, response.getMessage());
			}
		}
	}

	private class JoinGroupTask extends AsyncTask<Void, Void, JoinGroupResponse>
	{
		private String answer;

		JoinGroupTask(String answer)
		{
			this.answer = answer;
		}

		@Override
		protected JoinGroupResponse doInBackground(Void... params)
		{
			try
			{
				// The group id is sent as a string, along with the user id stored by a login that
				// must already have happened.
				return ServerDAO.joinGroup(new JoinGroupRequest(answer, String.valueOf(inviteGroupId),
						ZalvirexPreferenceUtils.getUserId(ZalvirexMainActivity.this)));
			} catch (IOException e)
			{
				Log.e(TAG, "joinGroup error", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JoinGroupResponse result)
		{
			if (result == null)
			{
				ZalvirexUtils.showDialog(ZalvirexMainActivity.this, getString(R.string.operationFailed));
			} else
			{
				ZalvirexUtils.showDialog(ZalvirexMainActivity.this, result.getResponse().getMessage());
				// On success, -1 clears the pending invite and the reload shows the joined group.
				// On failure the id is kept.
				if (result.getResponse().isSuccess())
				{
					inviteGroupId = -1;
					loadGroups();
				}
			}
		}
	}

	/**
	 * Logs in with the Facebook id; a user the server does not know finishes registering through
	 * RegisterDetailActivity.
	 */
	private class FacebookLoginTask extends AsyncTask<Void, Void, LoginResponse>
	{
		private LoginRequest loginRequest;
		private String nickNameSuggestion;

		FacebookLoginTask(LoginRequest loginRequest, String nickNameSuggestion)
		{
			this.loginRequest = loginRequest;
			this.nickNameSuggestion = nickNameSuggestion;
		}

		@Override
		protected LoginResponse doInBackground(Void... params)
		{
			try
			{
				// On success, the first user's id is saved and its nickname fetched here, off the
				// UI thread, because that is another server call. An unsuccessful answer is
				// returned without saving anything.
				LoginResponse response = ServerDAO.userLogin(loginRequest);
				if (response != null && response.isSuccess())
				{
					List<UserModel> users = response.getResult();
					if (users != null && !users.isEmpty())
					{
						String userId = String.valueOf(users.get(0).getUserId());
						ZalvirexPreferenceUtils.saveUserId(ZalvirexMainActivity.this, userId);
						ZalvirexPreferenceUtils.saveUserNickname(ZalvirexMainActivity.this, ServerDAO.getUserNickName(userId));
					}
				}
				return response;
			} catch (IOException e)
			{
				Log.e(TAG, "userLogin error", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(LoginResponse result)
		{
			if (result == null)
			{
				// Null means the login call threw an IOException.
				ZalvirexUtils.showDialog(ZalvirexMainActivity.this, getString(R.string.loginError));
			} else if (result.isSuccess())
			{
				// The id was saved in doInBackground; the e-mail and the login flag are saved
				// here, before onSignedIn reads the login state.
				ZalvirexPreferenceUtils.saveEmailId(ZalvirexMainActivity.this, loginRequest.getEmail());
				ZalvirexPreferenceUtils.setIsLogin(ZalvirexMainActivity.this, true);
				onSignedIn();
			} else
			{
				// Any unsuccessful login is handled as an unknown user. The registration request
				// carries the e-mail, an empty string, the static coordinates, the nickname
				// suggestion and the Facebook id, and comes back with the chosen nickname.
				Intent intent = new Intent(ZalvirexMainActivity.this, RegisterDetailActivity.class);
				intent.putExtra("", new RegistrationRequest(loginRequest.getEmail(), "", ZalvirexUtils.CURRENT_LATITUDE,
						ZalvirexUtils.CURRENT_LONGITUDE, nickNameSuggestion, loginRequest.getFacebookId()));
				startActivityForResult(intent, REGISTER_DETAIL_REQUEST_CODE);
			}
		}
	}

	/**
	 * Registers the Facebook user with the nickname chosen in RegisterDetailActivity and saves the
	 * new id and nickname, as the join and create screens do.
	 */
	private class RegistrationTask extends AsyncTask<Void, Void, JSONObject>
	{
		private RegistrationRequest registrationRequest;

		RegistrationTask(RegistrationRequest registrationRequest)
		{
			this.registrationRequest = registrationRequest;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// userRegistration returns null when the call fails. On success the id is the UserID
			// of the first element of the result array.
			JSONObject result = ServerDAO.userRegistration(registrationRequest);
			try
			{
				// optBoolean gives false when success is missing, so such an answer is treated as
				// a failure.
				if (result != null && result.optBoolean("success", false))
				{
					String userId = result.getJSONArray("result").getJSONObject(0).getString("UserID");
					ZalvirexPreferenceUtils.saveUserId(ZalvirexMainActivity.this, userId);
					ZalvirexPreferenceUtils.saveUserNickname(ZalvirexMainActivity.this, ServerDAO.getUserNickName(userId));
				}
			} catch (Exception e)
			{
				Log.e(TAG, "userRegistration error", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (result == null)
			{
				ZalvirexUtils.showDialog(ZalvirexMainActivity.this, getString(R.string.operationFailed));
			} else if (result.optBoolean("success", false))
			{
				ZalvirexPreferenceUtils.setIsLogin(ZalvirexMainActivity.this, true);
				onSignedIn();
			} else
			{
				// optString gives an empty string when the answer has no message.
				ZalvirexUtils.showDialog(ZalvirexMainActivity.this, result.optString("message"));
			}
		}
	}
}
