/*
 * Lets a user name and configure a new group at a map location passed in by the caller, shows that
 * spot on a map, and submits it to the server once the user is logged in. createGroup validates
 * the form and copies the values into fields, because registerNewGroup may run only later, after a
 * login activity, a register activity, a Facebook login through LoginAsyncTask, or a follow-up
 * registration through RegistrationTask finishes. registerNewGroup refuses spots 1500 meters or
 * more from the user's position, then runs CreateNewGroupAsyncTask, which on success returns the
 * new group id to the host activity and finishes it. The Facebook helper is fed the fragment's
 * lifecycle events, and onDestroy cancels any task it still holds.
 */
package com.zalvirex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvirex.app.R;
import com.zalvirex.app.activities.CreateNewGroupActivity;
import com.zalvirex.app.activities.LoginActivity;
import com.zalvirex.app.activities.RegisterActivity;
import com.zalvirex.app.activities.RegisterDetailActivity;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.dialogs.SignInDialog;
import com.zalvirex.app.interfaces.SignInInterface;
import com.zalvirex.app.models.UserModel;
import com.zalvirex.app.models.requests.CreateNewGroupRequest;
import com.zalvirex.app.models.requests.LoginRequest;
import com.zalvirex.app.models.requests.RegistrationRequest;
import com.zalvirex.app.models.response.CreateNewGroupResponse;
import com.zalvirex.app.models.response.LoginResponse;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.ZalvirexUtils;
import com.zalvirex.app.utils.InputFilterMinMax;
import com.zalvirex.app.utils.NetworkUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map-backed form fragment; initGoogleMap, getGoogleMap, moveTo and getAttachedActivity come from
 * BaseMapFragment.
 */
public class CreateGroupFragment extends BaseMapFragment {

    public static final String TAG = CreateGroupFragment.class.getSimpleName();

    /**
     * Spot chosen for the group, read from the arguments in onCreateView; it is both the marker
     * position and the coordinates sent to the server.
     */
    private LatLng destinationCoordinates;
    /**
     * User position read once from ZalvirexUtils when the view is created; registerNewGroup
     * measures the group's distance from it.
     */
    private LatLng currentUserCoordinates;
    public static final String COORDINATES_PARAM = "COORDINATES_PARAM";

    private EditText nameEditText;
    private EditText questionEditText;
    private EditText answerEditText;
    private EditText hoursEditText;
    private CheckBox privateCheckBox;

    /**
     * Reference to the running create request so onDestroy can cancel it; the task resets it to
     * null when it finishes uncancelled.
     */
    private CreateNewGroupAsyncTask createNewGroupAsyncTask = null;

    /**
     * Request codes for startActivityForResult; they must stay distinct because onActivityResult
     * routes on them, and any other code goes to the Facebook helper.
     */
    private static final int LOGIN_REQUEST_CODE = 12002;
    public static final int REGISTER_REQUEST_CODE = 12001;
    public static final int REGISTER_DETAIL_REQUEST_CODE = 12003;

    /**
     * Validated form values cached by createGroup, so registerNewGroup can build the request after
     * a login or registration detour has interrupted the normal flow.
     */
    private String nameEditTextString;
    private String questionEditTextString;
    private String answerEditTextString;
    private String hoursEditTextString;
    /**
     * 1 when the group is private, 0 when it is public.
     */
    private int isPrivateCheckboxCheckedFlag;

    private LoginAsyncTask loginAsyncTask = null;
    private RegistrationTask registrationTask = null;
    /**
     * Progress dialog shared by RegistrationTask and LoginAsyncTask, each of which replaces it
     * when it starts; CreateNewGroupAsyncTask keeps its own.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created in onCreateView and driven from the lifecycle callbacks and onActivityResult so the
     * Facebook session sees those events.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Read permissions asked for when a Facebook session is opened and checked again in callFb
     * before the profile is fetched.
     */
    public static final List<String> FB_PERMISSIONS = Arrays.asList("email", "public_profile");


    public CreateGroupFragment() {
    }

    /**
     * Preferred way to create the fragment: onCreateView reads the coordinates back from the
     * arguments and expects them to be present.
     */
    public static CreateGroupFragment newInstance(LatLng coordinates) {
        final CreateGroupFragment fragment = new CreateGroupFragment();
        final Bundle args = new Bundle();

        args.putParcelable(COORDINATES_PARAM, coordinates);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper is built with no status callback; Facebook logins here report through the
        // callback passed to openActiveSession instead.
        uiHelper = new UiLifecycleHelper(getAttachedActivity(), null);
        uiHelper.onCreate(savedInstanceState);
        destinationCoordinates = getArguments().getParcelable(COORDINATES_PARAM);
        // Snapshot only; later changes to the current position are not seen by this fragment.
        currentUserCoordinates = new LatLng(ZalvirexUtils.CURRENT_LATITUDE,
                ZalvirexUtils.CURRENT_LONGITUDE);
        View view = inflater.inflate(R.layout.create_new_group_fragment, null);
        // Once the map is ready, marks the destination with the gps_icon drawable and calls moveTo
        // on it with 16.
        initGoogleMap(savedInstanceState, view, new MapCallbackInterface() {
            @Override
            public void onMapInit(GoogleMap googleMap) {
                getGoogleMap().addMarker(new MarkerOptions().position(destinationCoordinates).
                        icon(BitmapDescriptorFactory.
                                fromResource(R.drawable.gps_icon)));
                moveTo(destinationCoordinates, 16);
            }
        });

        TextView nameTextView = (TextView) view.findViewById(R.id.nameLabelTextView);
        TextView privateTextView = (TextView) view.findViewById(R.id.privateLabelTextView);
        TextView questionTextView = (TextView) view.findViewById(R.id.questionLabelTextView);
        TextView answerTextView = (TextView) view.findViewById(R.id.answerLabelTextView);
        TextView openForTheNextTextView = (TextView) view.findViewById(R.id.openForTheNextTextView);
        TextView whatIsPrivateGroupTextView =  (TextView) view.findViewById(R.id.whatIsPrivateGroupTextView);

        nameTextView.setTypeface(FontUtil.getInstance().getTypeface());
        privateTextView.setTypeface(FontUtil.getInstance().getTypeface());
        questionTextView.setTypeface(FontUtil.getInstance().getTypeface());
        answerTextView.setTypeface(FontUtil.getInstance().getTypeface());
        openForTheNextTextView.setTypeface(FontUtil.getInstance().getTypeface());

        final Button createGroupButton = (Button) view.findViewById(R.id.createGroupButton);
        createGroupButton.setTypeface(FontUtil.getInstance().getTypeface());

        nameEditText = (EditText) view.findViewById(R.id.nameEditText);
        // Names are cut off at 30 characters as they are typed.
        nameEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
        nameEditText.setTypeface(FontUtil.getInstance().getTypeface());
        questionEditText = (EditText) view.findViewById(R.id.questionEditText);
        answerEditText = (EditText) view.findViewById(R.id.answerEditText);
        hoursEditText = (EditText) view.findViewById(R.id.hourEditText);
        // The hint shows 10 because createGroup uses 10 hours when the field is left blank.
        hoursEditText.setHint("10");
        hoursEditText.setHintTextColor(Color.GRAY);
        // Entries in the hours field pass through InputFilterMinMax built with the bounds 1 and
        // 24.
        hoursEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "24")});
        privateCheckBox = (CheckBox) view.findViewById(R.id.private_checkBox);
        // The checkbox starts checked, so a new group is private unless the user unticks it; the
        // listener is attached later, so this initial state does not run it.
        privateCheckBox.setSelected(true);
        privateCheckBox.setChecked(true);
        createGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        // Opens the FAQ page about private groups in whatever app handles ACTION_VIEW for web
        // links.
        whatIsPrivateGroupTextView.setOnClickListener( new View.OnClickListener () {

            @Override
            public void onClick(View v) {

                Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.app.example/#!faq/c58o"));
                startActivity(launchBrowser);
            }

        });
        // Tapping or focusing the hours field empties it so a new value can be typed instead of
        // editing the old one; a field left empty falls back to 10 in createGroup.
        hoursEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hoursEditText.setText("");
            }
        });
        hoursEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hoursEditText.setText("");
                }
            }
        });
        // Question and answer only apply to private groups: unticking clears both and disables
        // them, so a public group never carries stale text, and ticking enables them again.
        privateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    questionEditText.setEnabled(true);
                    answerEditText.setEnabled(true);
                    questionEditText.setBackgroundResource(R.drawable.input);
                    answerEditText.setBackgroundResource(R.drawable.input);
                } else {
                    answerEditText.setText("");
                    questionEditText.setText("");
                    questionEditText.setEnabled(false);
                    answerEditText.setEnabled(false);
                    questionEditText.setBackgroundResource(R.drawable.input_disable);
                    answerEditText.setBackgroundResource(R.drawable.input_disable);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    /**
     * Cancels each task this fragment still references so none of them reports into a destroyed
     * fragment, then drops the references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        if (createNewGroupAsyncTask != null) {
            createNewGroupAsyncTask.cancel(true);
            createNewGroupAsyncTask = null;
        }
        if (loginAsyncTask != null) {
            loginAsyncTask.cancel(true);
            loginAsyncTask = null;
        }
        if (registrationTask != null) {
            registrationTask.cancel(true);
            registrationTask = null;
        }
    }


    /**
     * Validates the form and decides how the group gets created. A blank name stops with a dialog;
     * a blank hours field becomes "10"; a private group also needs a non-blank question and
     * answer. For example, a public group named "Park" with empty hours is cached as name "Park",
     * hours "10", flag 0. Logged-in users go straight to registerNewGroup; others get the sign-in
     * dialog, and the cached fields are used once login finishes.
     */
    private void createGroup() {
        String name = nameEditText.getText().toString().trim();
        String hour = hoursEditText.getText().toString().trim();
        if (ZalvirexUtils.isEmptyString(name)) {
            String message = "Please enter name";
            ZalvirexUtils.showDialog(getActivity(), message);
        } else {
            String question = questionEditText.getText().toString().trim();
            String answer = answerEditText.getText().toString().trim();

            if (hour.equalsIgnoreCase("")) {
                hour = "10";
            }
            boolean isPrivateChecked = privateCheckBox.isChecked();
            // Starts at 1 and is set again in both branches below, so the checkbox alone decides
            // the flag.
            int private_group = 1;

            if (isPrivateChecked) {
                private_group = 1;
                if (TextUtils.isEmpty(question)) {
                    ZalvirexUtils.showDialog(getActivity(),
                            getAttachedActivity().getString(R.string.pleaseEnterQuestion));
                    return;
                }
                if (TextUtils.isEmpty(answer)) {
                    ZalvirexUtils.showDialog(getActivity(),
                            getAttachedActivity().getString(R.string.pleaseEnterAnswer));
                    return;
                }
            } else {
                private_group = 0;
            }

            nameEditTextString = name;
            questionEditTextString = question;
            answerEditTextString = answer;
            hoursEditTextString = hour;
            isPrivateCheckboxCheckedFlag = private_group;
            // Exceptions from the login check or the next step are printed and otherwise
            // swallowed, leaving the form on screen.
            try {
                if (ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
                    registerNewGroup();
                } else {
                    showRegisterDialogAndCreateNewGroup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the cached form to the server if the chosen spot is close enough to the user. Requires
     * createGroup to have filled the cached fields; the user id comes from preferences, so login
     * must have saved it first.
     */
    private void registerNewGroup() {
        final double latitude = destinationCoordinates.latitude;
        final double longitude = destinationCoordinates.longitude;
        final double currentUserLatitude = currentUserCoordinates.latitude;
        final double currentUserLongitude = currentUserCoordinates.longitude;
        final double distance = calculateDistance(latitude, longitude, currentUserLatitude, currentUserLongitude);
        // calculateDistance returns meters, so this allows spots under 1.5 km away. Example: a
        // spot 0.01 degrees of latitude north of the user is about 1112 meters away and passes;
        // 0.02 degrees, about 2224 meters, is refused with a dialog.
        if (distance < 1500) {
            final CreateNewGroupRequest createNewGroupRequest = new CreateNewGroupRequest(
                    nameEditTextString, questionEditTextString, answerEditTextString,
                    latitude,
                    longitude,
                    hoursEditTextString,
                    isPrivateCheckboxCheckedFlag,
                    ZalvirexPreferenceUtils.getUserId(getAttachedActivity()));
            createNewGroupAsyncTask = new CreateNewGroupAsyncTask(createNewGroupRequest);
            createNewGroupAsyncTask.execute();
        } else {
            ZalvirexUtils.showDialog(getActivity(), getAttachedActivity().getString(R.string.pleaseShooseGroupInYourRadius));
        }
    }

    /**
     * Offers login, registration or Facebook sign-in to a user who is not logged in. Nothing is
     * shown when NetworkUtil reports no connectivity. Each choice sends an analytics event first;
     * login and registration return through onActivityResult, while Facebook goes through
     * loginProgress.
     */
    private void showRegisterDialogAndCreateNewGroup() {
        if (NetworkUtil.checkInternetConnectivity(getAttachedActivity())) {
            final SignInDialog signInDialog = new SignInDialog(getAttachedActivity(),
                    getAttachedActivity().getString(R.string.youHaveToRegisterToGreateGroup),
                    new SignInInterface() {
                        @Override
                        public void loginUser() {

                            Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                            gaTracker.send(new HitBuilders.EventBuilder().setCategory("ZalvirexAndroid Create Group Screen")
                                    .setAction("Login button via create group").build());

                            // If the user is already logged in, no activity is started and the
                            // choice does nothing further.
                            if (!ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
                                final Intent intent = new Intent(getAttachedActivity(), LoginActivity.class);
                                startActivityForResult(intent, LOGIN_REQUEST_CODE);
                            }
                        }

                        @Override
                        public void loginOrRegisterWithFacebook() {

                            Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                            gaTracker.send(new HitBuilders.EventBuilder().setCategory("ZalvirexAndroid Create Group Screen")
                                    .setAction("Sign In Facebook button via create group").build());

                            // The Facebook flow starts only for a logged-out user with a
                            // connection.
                            if (!ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
                                if (NetworkUtil.checkInternetConnectivity(getAttachedActivity())) {
                                    loginProgress();
                                }
                            }
                        }

                        @Override
                        public void registerUser() {

                            Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                            gaTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ZalvirexAndroid Create Group Screen")
                                    .setAction("Register button via create group").build());
                            final Intent intent = new Intent(getAttachedActivity(), RegisterActivity.class);
                            startActivityForResult(intent, REGISTER_REQUEST_CODE);
                        }
                    });
            // Cancelable, so the user can back out, in which case no group is created.
            signInDialog.setCancelable(true);
            signInDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            signInDialog.show();
        }
    }

    /**
     * Uses the active Facebook session if it is already open; otherwise opens a new one with login
     * UI allowed and continues in callFb once the callback reports it open. Callbacks for states
     * that are not open are ignored.
     */
    private void loginProgress() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            callFb(session);
        } else {
            openActiveSession(getAttachedActivity(), true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    if (session.isOpened()) {
                        // make request to the /me API
                        callFb(session);
                    }
                }
            }, FB_PERMISSIONS);
        }
    }

    /**
     * Builds a fresh session and, when a cached token was loaded or login UI is allowed, makes it
     * the active session and opens it for reading with the given permissions and callback;
     * otherwise returns null without opening anything. The callback, not the return value, carries
     * the result to the caller here.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }

    /**
     * Turns an open Facebook session into a server login. If the granted permissions lack any of
     * FB_PERMISSIONS it asks for them and returns without requesting the profile on this call.
     * Otherwise it fetches the /me profile, reads the email from the raw response, and starts
     * LoginAsyncTask with that email, the Facebook user id and an empty string, plus the text
     * before the first '@' as a nickname suggestion for a later registration.
     */
    private void callFb(final Session session) {
        final List<String> permissions = session.getPermissions();
        if (!isSubsetOf(FB_PERMISSIONS, permissions)) {
            final Session.NewPermissionsRequest newPermissionsRequest =
                    new Session.NewPermissionsRequest(getAttachedActivity(), FB_PERMISSIONS);
            session.requestNewReadPermissions(newPermissionsRequest);
            return;
        }
        Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                // A null user means the profile request returned no user; nothing more happens and
                // the user stays logged out.
                if (user != null) {

                    try {
                        final String registrantEmailSocial = response.getGraphObject()
                                .getInnerJSONObject().getString("email");
                        final int index = registrantEmailSocial.indexOf('@');
                        final String nickNameSuggestion = registrantEmailSocial.substring(0, index);
                        final LoginRequest loginRequest = new LoginRequest(registrantEmailSocial, user.getId(), "");
                        loginAsyncTask = new LoginAsyncTask(loginRequest, nickNameSuggestion);
                        loginAsyncTask.execute();
                    } catch (Exception e) {
                        // Any failure reading the email or building the login request is printed
                        // and the flow stops here.
                        e.printStackTrace();
                    }
                }
            }
        }).executeAsync();
    }

    /**
     * True when every element of subset is in superset; an empty subset gives true. For example,
     * required [email, public_profile] against granted [public_profile] returns false at "email".
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (final String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Routes results by request code. A successful login or registration activity goes straight to
     * registerNewGroup with the cached form. A successful detail screen hands its
     * RegistrationRequest extra to RegistrationTask. Every other code, including Facebook's login
     * result, goes to the superclass and to uiHelper. Results other than RESULT_OK are ignored for
     * the three codes handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REGISTER_REQUEST_CODE:
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    registerNewGroup();
                }
               break;
            case REGISTER_DETAIL_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    final RegistrationRequest registrationRequest = (RegistrationRequest) data.getSerializableExtra("");
                    registrationTask = new RegistrationTask(registrationRequest);
                    registrationTask.execute();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                uiHelper.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * In kilometers; calculateDistance multiplies its result by 1000 to get meters.
     */
    private static final int earthRadius = 6371; // kilometers

    /**
     * Great-circle distance in meters between two points given in degrees, using the haversine
     * formula on a sphere of radius 6371 km. Trace for (0, 0) to (0.01, 0): dLat is about
     * 0.0001745 radians, a is about 7.6e-9, c is about 0.0001745, d is about 1.112 km, and about
     * 1112 meters is returned.
     */
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);

        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) *
                Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle and stays defined at both ends
        // of a's 0 to 1 range.
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        final double d = earthRadius * c;

        return d * 1000;
    }

    /**
     * Registers the user described by a RegistrationRequest from the detail screen, stores the
     * returned id and nickname, marks the user logged in and then creates the group after the user
     * acknowledges a message.
     */
    private class RegistrationTask extends AsyncTask<String, String, JSONObject> {

        private RegistrationRequest registrationRequest;

        public RegistrationTask(RegistrationRequest registrationRequest) {
            this.registrationRequest = registrationRequest;
        }

        @Override
        public void onPreExecute() {
            mProgressDialog = ProgressDialog.show(getAttachedActivity(), getString(R.string.registeringUser),
                    getString(R.string.pleaseWait), false, false);
        }

        @Override
        public JSONObject doInBackground(String... args) {
            JSONObject data = null;
            // A task cancelled before this runs returns null without calling the server.
            if (!this.isCancelled()) {
                data = ServerDAO.userRegistration(registrationRequest);
                if (data != null) {
                    try {
                        if (data.optBoolean("success", false)) {
                            JSONArray jsonResultArr = data.getJSONArray("result");
                            if (jsonResultArr != null) {
                                // Every element's UserID is saved in turn, overwriting the
                                // previous one; the loop stops after the first non-empty id whose
                                // nickname lookup succeeds. A failed nickname lookup or a bad
                                // element is logged and the next element is tried.
                                for (int i = 0; i < jsonResultArr.length(); i++) {
                                    try {
                                        final String userId = jsonResultArr.getJSONObject(i).getString("UserID");
                                        ZalvirexPreferenceUtils.saveUserId(getAttachedActivity(), userId);
                                        if (!TextUtils.isEmpty(userId)) {
                                            try {
                                                final String userNick = ServerDAO.getUserNickName(userId);
                                                ZalvirexPreferenceUtils.saveUserNickname(getAttachedActivity(), userNick);
                                                break;
                                            } catch (IOException e) {
                                                Log.e(TAG, "ServerDAO getUserNickName error", e);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "JSONException RegistrationTask doInBackground error", e);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException RegistrationTask onPostExecute", e);
                    }
                }
            }
            return data;
        }

        @Override
        public void onPostExecute(JSONObject data) {
            // Nothing, not even dismissing the progress dialog or clearing registrationTask,
            // happens for a cancelled task.
            if (!this.isCancelled()) {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                if (data != null) {
                    try {
                        if (data.optBoolean("success", false)) {
                            // Login is marked as soon as the server reports success, whether or
                            // not a result row came back.
                            ZalvirexPreferenceUtils.setIsLogin(getAttachedActivity(), true);
                            JSONArray jsonResultArr = data.getJSONArray("result");
                            // With at least one result row, the group is created only after the
                            // user taps OK on the server's message; with none, only the message is
                            // shown and no group is created.
                            if (jsonResultArr.length() > 0) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getAttachedActivity());
                                builder.setMessage(data.getString("message"));
                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                registerNewGroup();
                                            }
                                        });
                                builder.show();
                            } else {
                                Toast toast = Toast.makeText(getAttachedActivity(),
                                        data.getString("message"), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(getAttachedActivity(),
                                    data.getString("message"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException RegistrationTask onPostExecute", e);
                    }
                } else {
                    // A null result means the server call produced nothing, so the generic failure
                    // text is shown.
                    Toast toast = Toast.makeText(getAttachedActivity(), R.string.operationFailed, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                registrationTask = null;
            }
        }
    }

    /**
     * Logs in through the server with the Facebook email and id, storing the id and nickname of
     * the first returned user. Unlike the other two tasks it extends the app's own AsyncTask
     * class.
     */
    private class LoginAsyncTask extends com.zalvirex.app.utils.AsyncTask<Void, Void, LoginResponse> {

        private LoginRequest loginRequest;
        private String nickNameSuggestion;
        public LoginAsyncTask(LoginRequest loginRequest, String nickNameSuggestion) {
            this.loginRequest = loginRequest;
            this.nickNameSuggestion = nickNameSuggestion;
        }

        @Override
        public void onPreExecute() {
            if (!this.isCancelled()) {
                mProgressDialog = ProgressDialog.show(getAttachedActivity(), getString(R.string.loggingIn),
                        getString(R.string.pleaseWait), false, false);
            }
        }

        @Override
        public LoginResponse doInBackground(Void... params) {
            LoginResponse data = null;
            try {
                data = ServerDAO.userLogin(loginRequest);
                // Only a successful response with at least one user saves anything; the first user
                // in the list is the one kept.
                if (data != null && data.isSuccess()) {
                    final List<UserModel> userModelList = data.getResult();
                    if (userModelList != null && !userModelList.isEmpty()) {
                        final int userId = userModelList.get(0).getUserId();
                        ZalvirexPreferenceUtils.saveUserId(getAttachedActivity(), String.valueOf(userId));
                        final String userNickname = ServerDAO.getUserNickName(String.valueOf(userId));
                        ZalvirexPreferenceUtils.saveUserNickname(getAttachedActivity(), userNickname);
                    }
                }
            } catch (IOException e) {
                // A network failure is reported as a null response, which onPostExecute shows as a
                // login error.
                Log.e(TAG, "userLogin Error", e);
                data = null;
            }
            return data;
        }

        @Override
        public void onPostExecute(LoginResponse data) {
            // The dialog is dismissed before the cancel check, so a cancelled login does not leave
            // it on screen.
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            if (!this.isCancelled()) {
                if (data == null) {
                    ZalvirexUtils.showDialog(getAttachedActivity(), getString(R.string.loginError));
                } else {
                    // Success stores the request's email, marks the user logged in and goes on to
                    // create the group. Any other response sends the user to the detail
                    // registration screen, prefilled with the email, current position, nickname
                    // suggestion and Facebook id; its result returns through
                    // REGISTER_DETAIL_REQUEST_CODE.
                    if (data.isSuccess()) {
                        ZalvirexPreferenceUtils.saveEmailId(getAttachedActivity(), loginRequest.getEmail());
                        ZalvirexPreferenceUtils.setIsLogin(getAttachedActivity(), true);
                        registerNewGroup();
                    } else {
                        final Intent intent = new Intent(getAttachedActivity(), RegisterDetailActivity.class);
                        intent.putExtra("", new RegistrationRequest(loginRequest.getEmail(), "",
                                ZalvirexUtils.CURRENT_LATITUDE, ZalvirexUtils.CURRENT_LONGITUDE,
                                nickNameSuggestion, loginRequest.getFacebookId()));
                        startActivityForResult(intent, REGISTER_DETAIL_REQUEST_CODE);
                    }
                    loginAsyncTask = null;
                }
            }
        }
    }

    /**
     * AsyncTask for creating the new group on the server
     */
    class CreateNewGroupAsyncTask extends AsyncTask<String, Void,
            CreateNewGroupResponse> {
        /**
         * Own dialog, separate from mProgressDialog, so the login and registration tasks cannot
         * replace it.
         */
        ProgressDialog progressDialog;
        private CreateNewGroupRequest createNewGroupRequest;

        public CreateNewGroupAsyncTask(CreateNewGroupRequest createNewGroupRequest) {
            this.createNewGroupRequest = createNewGroupRequest;
        }

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.creationNewGroup),
                    getString(R.string.pleaseWait), false, false);
        }

        @Override
        public CreateNewGroupResponse doInBackground(String... args) {
            CreateNewGroupResponse result = null;
            try {
                // A network failure leaves result null, which onPostExecute reports as a failed
                // operation.
                result = ServerDAO.createNewGroup(createNewGroupRequest);
            } catch (IOException e) {
            }
            return result;
        }

        @Override
        public void onPostExecute(CreateNewGroupResponse result) {
            if (!this.isCancelled()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                String message = null;
                if (result != null) {
                    // On success the host activity gets RESULT_OK, with the id of the first
                    // returned group under GROUP_ID_PARAM when the result list is not empty.
                    if (result.getResponse().isSuccess()) {
                        ZalvirexUtils.hideSoftKeyboard(getActivity());
                        final Intent resultIntent = new Intent();
                        if (result.getResponse().getResult() != null && !result.getResponse().getResult().isEmpty()) {
                            resultIntent.putExtra(CreateNewGroupActivity.GROUP_ID_PARAM,
                                    result.getResponse().getResult().get(0).getGroupId());
                        }
                        getAttachedActivity().setResult(Activity.RESULT_OK, resultIntent);
                    }
                    // The server's message is shown whether or not it reported success.
                    message = result.getResponse().getMessage();
                } else {
                    message = getAttachedActivity().getString(R.string.operationFailed);
                }
                createNewGroupAsyncTask = null;
                Toast.makeText(getAttachedActivity(), message, Toast.LENGTH_SHORT).
                        show();
                // The host activity finishes only on success, so after a failure the user stays on
                // the form and can retry.
                if (result != null && result.getResponse().isSuccess()) {
                    getAttachedActivity().finish();
                }
            }
        }

    }

}
