/*
 * Shows nearby groups on a map and in an expandable list, and lets the user create a group at a
 * tapped or chosen location or join an existing one. On first creation the map callback starts one
 * of two fetch tasks, depending on whether the user is logged in, and initListOfGroups fills the
 * list, the shared DataStorage and the map markers. Joining while logged out goes through a
 * sign-in dialog. The chosen group and answer are kept in currMainGroupListBean and currAnswer
 * while a login screen, register screen, Facebook login or detail registration runs, and
 * joinToTheGroup then sends the join. Results from child screens come back through
 * onActivityResult keyed by the request codes, and onDestroy cancels every task still held in a
 * field.
 */
package com.zalvirex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.zalvirex.app.activities.FullMapSelectGroupLocationActivity;
import com.zalvirex.app.activities.FullMapViewAllGroupsActivity;
import com.zalvirex.app.activities.LoginActivity;
import com.zalvirex.app.activities.RegisterActivity;
import com.zalvirex.app.activities.RegisterDetailActivity;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.dialogs.SignInDialog;
import com.zalvirex.app.interfaces.SignInInterface;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.UserModel;
import com.zalvirex.app.models.requests.JoinGroupRequest;
import com.zalvirex.app.models.requests.LoginRequest;
import com.zalvirex.app.models.requests.RegistrationRequest;
import com.zalvirex.app.models.response.JoinGroupResponse;
import com.zalvirex.app.models.response.LoginResponse;
import com.zalvirex.app.parsing.ZalvirexParsing;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.DataStorage;
import com.zalvirex.app.utils.FontUtil;
import com.zalvirex.app.utils.ZalvirexUtils;
import com.zalvirex.app.utils.NetworkUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinOrCreateGroupMapFragment extends BaseMapFragment {

    /**
     * Used as the log tag for the error logs written by the tasks below.
     */
    public static final String TAG = JoinOrCreateGroupMapFragment.class.getSimpleName();

    /**
     * initListOfGroups swaps these two: the list is shown when groups arrive, the empty-state text
     * when none do.
     */
    private ListView groupsListView;
    private TextView createNewGroupEmptyTextView;

    /**
     * Snapshot of the current position taken in onCreateView. It centres the map, is passed to the
     * create-group link, and is sent by the logged-in fetch.
     */
    private LatLng userCoordinates;

    /**
     * Shared by RegistrationTask and LoginAsyncTask. Each start replaces the reference, and
     * onDestroy dismisses whichever dialog it holds last.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Read permissions requested when a Facebook session is opened. callFb checks that the session
     * holds all of them before it asks for the profile.
     */
    public static final List<String> FB_PERMISSIONS = Arrays.asList("email", "public_profile");

    /**
     * Created in onCreateView. onResume, onPause, onDestroy and onActivityResult forward to it, so
     * they rely on onCreateView having run first.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Set when a join starts and cleared at the end of its onPostExecute unless the task was
     * cancelled, so onDestroy only sees unfinished joins.
     */
    private JoinExistingGroupTask joinExistingGroupTask = null;

    /**
     * Only one of the two fetch tasks is started for a view, chosen by login state. Each clears
     * its own field when it finishes uncancelled.
     */
    private FetchListMapGroupDataTask fetchListMapGroupDataTask;

    private FetchListMapGroupDataTaskWithLogin fetchListMapGroupDataTaskWithLogin;

    /**
     * The four request codes are distinct so onActivityResult can route each child screen's
     * result. Any other code falls through to the Facebook helper.
     */
    public static final int REGISTRATION_NEW_GROUP_REQUEST_CODE = 11001;

    public static final int FULL_MAP_VIEW_REQUEST_CODE = 11002;

    public static final int JOIN_TO_GROUP_REQUEST_CODE = 11003;

    public static final int REGISTER_DETAIL_REQUEST_CODE = 11004;

    /**
     * Application-wide storage that receives the fetched group list, or null when the fetch
     * returns nothing.
     */
    private DataStorage dataStorage;

    /**
     * Pending join remembered while the user signs in. It is set just before a login, register or
     * Facebook flow starts and read by joinToTheGroup once that flow succeeds.
     */
    private MainGroupListBean currMainGroupListBean;

    private String currAnswer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so dataStorage is ready by the time any fetch task
        // reaches initListOfGroups.
        dataStorage = ((ZalvirexApplication)activity.getApplication()).getDataStorage();
    }

    public static JoinOrCreateGroupMapFragment newInstance() {
        return new JoinOrCreateGroupMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The helper gets no status callback; Facebook state changes arrive through the callback
        // passed to openActiveSession in loginProgress instead.
        uiHelper = new UiLifecycleHelper(getAttachedActivity(), null);
        uiHelper.onCreate(savedInstanceState);
        // Restoring the pending join lets a JOIN_TO_GROUP result still find its group and answer
        // after the fragment is recreated.
        if (savedInstanceState != null) {
            currMainGroupListBean = (MainGroupListBean) savedInstanceState.getSerializable("currMainGroupListBean");
            currAnswer = savedInstanceState.getString("currAnswer");
        }
        // LatLng is immutable, so later changes to the ZalvirexUtils position do not move this
        // value for the life of the view.
        userCoordinates = new LatLng(ZalvirexUtils.CURRENT_LATITUDE, ZalvirexUtils.CURRENT_LONGITUDE);
        View view = inflater.inflate(R.layout.join_or_create_group_map_fragment, container, false);
        TextView joinAnExistingGroupTextView = (TextView) view.findViewById(R.id.joinAnExistingGroupTextView);
        TextView tapOnMapLabelTextView = (TextView) view.findViewById(R.id.tapOnMapLabelTextView);
        createNewGroupEmptyTextView = (TextView) view.findViewById(R.id.createNewGroupEmptyTextView);
        joinAnExistingGroupTextView.setTypeface(FontUtil.getInstance().getTypeface());
        tapOnMapLabelTextView.setTypeface(FontUtil.getInstance().getTypeface());
        createNewGroupEmptyTextView.setTypeface(FontUtil.getInstance().getTypeface());

        // Empty-state text is two resource strings joined by a space, and only the first part is
        // made clickable.
        String emptyStr = getString(R.string.createNewGroupPart) + " " + getString(R.string.orJoinGroupPart);
        Spannable span = Spannable.Factory.getInstance().newSpannable(emptyStr);
        // The span runs from index 0 up to the length of the first part, exclusive. For example, a
        // 10-character first part gives a span over indices 0 to 10, leaving the space and the
        // second part as plain text.
        span.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View v) {
                // Logs an analytics event, then opens the create screen at userCoordinates. A
                // successful creation comes back under REGISTRATION_NEW_GROUP_REQUEST_CODE.
                Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ZalvirexAndroid Join Or Create A Group Screen")
                        .setAction("Create New Group link click")
                        .build());
                Intent registerNewGroupIntent = new Intent(getAttachedActivity(), CreateNewGroupActivity.class);
                registerNewGroupIntent.putExtra(CreateNewGroupActivity.GROUP_COORDINATES_PARAM, userCoordinates);
                startActivityForResult(registerNewGroupIntent, REGISTRATION_NEW_GROUP_REQUEST_CODE);
            }
        }, 0, getString(R.string.createNewGroupPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        createNewGroupEmptyTextView.setText(span);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, and
        // the link would not respond.
        createNewGroupEmptyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        Button mapZoomButton = (Button) view.findViewById(R.id.mapZoomButton);
        mapZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full-map picker. A chosen point returns under
                // FULL_MAP_VIEW_REQUEST_CODE, and onActivityResult turns it into a create-group
                // screen.
                Intent intent = new Intent(getAttachedActivity(), FullMapSelectGroupLocationActivity.class);
                startActivityForResult(intent, FULL_MAP_VIEW_REQUEST_CODE);
            }
        });
        groupsListView = (ListView) view.findViewById(R.id.groupsListView);
        // Everything that needs the GoogleMap instance, including the first fetch whose results
        // become markers, is done inside this callback rather than directly in onCreateView.
        initGoogleMap(savedInstanceState, view, new MapCallbackInterface() {
            @Override
            public void onMapInit(GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                // Tapping the map offers a new group at the tapped point. The null check skips
                // taps that arrive while the fragment has no activity.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (getAttachedActivity() != null) {
                            Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                            gaTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ZalvirexAndroid Join Or Create A Group Screen")
                                    .setAction("Map click")
                                    .build());
                            Intent registerNewGroupIntent = new Intent(getAttachedActivity(), CreateNewGroupActivity.class);
                            registerNewGroupIntent.putExtra(CreateNewGroupActivity.GROUP_COORDINATES_PARAM, latLng);
                            startActivityForResult(registerNewGroupIntent, REGISTRATION_NEW_GROUP_REQUEST_CODE);
                        }
                    }
                });
                animateTo(userCoordinates, 18);
                // The fetch runs only on first creation, so a recreated fragment starts none here.
                // Without connectivity no fetch starts, and the list stays as the layout defines
                // it.
                if (savedInstanceState == null) {
                    if(NetworkUtil.checkInternetConnectivity(getAttachedActivity())) {
                        // Logged-in users get getExistingGroupsListData with their user id. Others
                        // get getMainListData with only the current position.
                        if(ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
                            fetchListMapGroupDataTaskWithLogin = new FetchListMapGroupDataTaskWithLogin();
                            fetchListMapGroupDataTaskWithLogin.execute();

                        } else {
                            fetchListMapGroupDataTask = new FetchListMapGroupDataTask();
                            fetchListMapGroupDataTask.execute();
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the Facebook session can follow the host screen's lifecycle.
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A login or register screen started for a join can outlive this one.
        outState.putSerializable("currMainGroupListBean", currMainGroupListBean);
        outState.putString("currAnswer", currAnswer);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A created group is passed up unchanged: the host activity gets the same result data and
        // is finished. A cancelled creation leaves this screen open.
        if(requestCode == REGISTRATION_NEW_GROUP_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                getAttachedActivity().setResult(Activity.RESULT_OK, data);
                getAttachedActivity().finish();
            }
        } else if(requestCode == REGISTER_DETAIL_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                // The request built by LoginAsyncTask comes back from RegisterDetailActivity under
                // the same extra key and is sent by a new RegistrationTask, which then offers the
                // join.
                RegistrationRequest registrationRequest = (RegistrationRequest) data.getSerializableExtra("");
                registrationTask = new RegistrationTask(registrationRequest);
                registrationTask.execute();
            }
        } else if(requestCode == FULL_MAP_VIEW_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                LatLng latLngSelected = data.getParcelableExtra(FullMapSelectGroupLocationActivity.SELECTED_COORDINATES_PARAM);
                // A missing selection does nothing; a valid one opens the create screen, whose
                // result is handled in the first branch above.
                if(latLngSelected != null) {
                    Intent createNewGroupIntent = new Intent(getAttachedActivity(), CreateNewGroupActivity.class);
                    createNewGroupIntent.putExtra(CreateNewGroupActivity.GROUP_COORDINATES_PARAM, latLngSelected);
                    startActivityForResult(createNewGroupIntent, REGISTRATION_NEW_GROUP_REQUEST_CODE);
                }
            }
        } else if(requestCode == JOIN_TO_GROUP_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                // A login or register screen returned OK, so the join stored before that screen
                // opened is sent now.
                joinToTheGroup();
            }
        } else {
            // Codes not handled here, including the Facebook login activity, go to super and to
            // the helper so the Session can finish opening.
            super.onActivityResult(requestCode, resultCode, data);
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void joinToTheGroup() {
        // Requires currMainGroupListBean to be set by a sign-in path or restored from state, since
        // getGroupId is called on it directly. The user id comes from preferences, where the login
        // and registration tasks save it before calling this.
        JoinGroupRequest joinGroupRequest =
                new JoinGroupRequest(currAnswer, String.valueOf(currMainGroupListBean.getGroupId()), ZalvirexPreferenceUtils.getUserId(getAttachedActivity()));
        joinExistingGroupTask = new JoinExistingGroupTask(joinGroupRequest, currMainGroupListBean);
        joinExistingGroupTask.execute();
    }

    private void loginProgress() {
        // An already open session goes straight to the profile request; otherwise a new session is
        // opened with the login UI allowed.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            callFb(session);
        } else {
            openActiveSession(getAttachedActivity(), true, new Session.StatusCallback() {
                // callback when session changes state
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // The callback runs on every state change of the session, and only open states
                    // move on to the profile request.
                    if (session.isOpened()) {
                        callFb(session);
                    }
                }
            }, FB_PERMISSIONS);
        }
    }

    /**
     * Always builds a new Session. With allowLoginUI true it is always made active and opened for
     * read; with false it is opened only when a cached token was loaded, and otherwise null is
     * returned and nothing changes.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            Session.StatusCallback callback, List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        Session session = new Session.Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }
        return null;
    }

    private void callFb(Session session) {
        List<String> permissions = session.getPermissions();
        // If any required permission is missing, only new permissions are requested; this branch
        // sends no profile request itself.
        if (!isSubsetOf(FB_PERMISSIONS, permissions)) {
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                    getAttachedActivity(), FB_PERMISSIONS);
            session.requestNewReadPermissions(newPermissionsRequest);
        } else {
            // Asynchronous Graph request for the current user. Its callback turns the profile into
            // a LoginAsyncTask.
            Request request = Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        // callback after Graph API response with user object
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                String nickNameSuggestion = "";
                                try {
                                    // The nickname suggestion is the email's local part: an '@' at
                                    // index 3 gives substring(0, 3), the first three characters. A
                                    // missing email field or an email without '@' (index -1 makes
                                    // substring throw) lands in the catch, and no login starts.
                                    String registrantEmailSocial = response.getGraphObject().getInnerJSONObject().getString("email");
                                    int index = registrantEmailSocial.indexOf('@');
                                    nickNameSuggestion = registrantEmailSocial.substring(0, index);
                                    String facebookId = user.getId();
                                    LoginRequest loginRequest = new LoginRequest(registrantEmailSocial, facebookId, "");
                                    loginAsyncTask = new LoginAsyncTask(loginRequest, nickNameSuggestion);
                                    loginAsyncTask.execute();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
            );
            request.executeAsync();
        }
    }

    /**
     * Returns true only when every element of subset is in superset; an empty subset returns true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    public void initListOfGroups(List<MainGroupListBean> result) {
        // A null or empty result takes the else branch and shows the empty state.
        if(result != null && result.size() > 0) {
            createNewGroupEmptyTextView.setVisibility(View.GONE);
            groupsListView.setVisibility(View.VISIBLE);

            // The shared storage gets the same list instance that the adapter shows.
            dataStorage.setListGroups(result);

            // getView inflates a fresh row on every call and never reuses convertView. Every row
            // therefore starts from layout defaults, and the only per-row state that persists is
            // the expanded flag kept in each bean.
            ArrayAdapter<MainGroupListBean> adapter = new ArrayAdapter<MainGroupListBean>(getAttachedActivity(), R.layout.join_or_create_group_list_item, result) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view =
                            getAttachedActivity().getLayoutInflater().inflate(R.layout.join_or_create_group_list_item, null);
                    final MainGroupListBean mainGroupListBean = getItem(position);
                    TextView groupNameTextView = (TextView) view.findViewById(R.id.groupNameTextView);
                    TextView numberOfUsersTextView = (TextView) view.findViewById(R.id.numberOfUsersTextView);
                    TextView dateTimeTextView = (TextView) view.findViewById(R.id.dateTimeTextView);
                    TextView questionLabelTextView = (TextView) view.findViewById(R.id.questionLabelTextView);
                    TextView answerLabelTextView = (TextView) view.findViewById(R.id.answerLabelTextView);
                    final EditText answerInputEditText = (EditText) view.findViewById(R.id.answerInputEditText);
                    Button joinButton = (Button) view.findViewById(R.id.joinButton);
                    Button cancelButton = (Button) view.findViewById(R.id.cancelButton);

                    groupNameTextView.setTypeface(FontUtil.getInstance().getTypeface());
                    numberOfUsersTextView.setTypeface(FontUtil.getInstance().getTypeface());
                    dateTimeTextView.setTypeface(FontUtil.getInstance().getTypeface());
                    questionLabelTextView.setTypeface(FontUtil.getInstance().getTypeface());
                    answerLabelTextView.setTypeface(FontUtil.getInstance().getTypeface());
                    joinButton.setTypeface(FontUtil.getInstance().getTypeface());
                    cancelButton.setTypeface(FontUtil.getInstance().getTypeface());
                    answerInputEditText.setTypeface(FontUtil.getInstance().getTypeface());

                    groupNameTextView.setText(mainGroupListBean.getGroupName());
                    numberOfUsersTextView.setText(mainGroupListBean.getNumberOfMembers());
                    dateTimeTextView.setText(ZalvirexUtils.getCurrentTimeStamp(getAttachedActivity(), mainGroupListBean.getTimeStamp()));
                    // The label string, a space, then the group's question.
                    questionLabelTextView.setText(getAttachedActivity().getString(R.string.Question_text) + " " + mainGroupListBean.getQuestion());

                    // Tapping the location area opens the full map centred on this group.
                    // Coordinates are stored as strings and parsed on click, so a non-numeric
                    // value makes parseDouble throw.
                    View.OnClickListener goesToGroupLocationClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getAttachedActivity(), FullMapViewAllGroupsActivity.class);
                            intent.putExtra(FullMapViewAllGroupsActivity.GROUP_COORDINATES_PARAM, new LatLng(Double.parseDouble(mainGroupListBean.getLat()),
                                    Double.parseDouble(mainGroupListBean.getLng())));
                            startActivity(intent);
                        }
                    };
                    LinearLayout locationGroupLayout = (LinearLayout) view.findViewById(R.id.locationGroupLayout);
                    locationGroupLayout.setOnClickListener(goesToGroupLocationClickListener);

                    LinearLayout mainTopLayout =(LinearLayout) view.findViewById(R.id.topLayoutView);
                    LinearLayout expandWithQuestionLayout =(LinearLayout) view.findViewById(R.id.expandWithQuestionLayout);
                    LinearLayout joinOrCancelPart =(LinearLayout) view.findViewById(R.id.joinOrCancelPart);
                    // Expanded rows always show join/cancel, and also show the question area for
                    // private groups. For a public group that area keeps its layout default.
                    // Collapsed rows hide both.
                    if(mainGroupListBean.isExpanded()) {
                        if(mainGroupListBean.isPrivate()) {
                            expandWithQuestionLayout.setVisibility(View.VISIBLE);
                        }
                        joinOrCancelPart.setVisibility(View.VISIBLE);
                    } else {
                        expandWithQuestionLayout.setVisibility(View.GONE);
                        joinOrCancelPart.setVisibility(View.GONE);
                    }

                    // Tapping the header or question area flips the bean's flag.
                    // notifyDataSetChanged then rebuilds the rows so visibility follows it, and
                    // several rows can be expanded at once.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mainGroupListBean.setExpanded(!mainGroupListBean.isExpanded());
                            notifyDataSetChanged();
                        }
                    };

                    mainTopLayout.setOnClickListener(onClickListener);
                    expandWithQuestionLayout.setOnClickListener(onClickListener);
                    // Cancel only collapses the row; nothing typed into the answer field is
                    // stored.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mainGroupListBean.setExpanded(false);
                            notifyDataSetChanged();
                        }
                    });

                    joinButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                            gaTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ZalvirexAndroid Join Or Create A Group Screen")
                                    .setAction("Join a group click")
                                    .build());
                            // The trimmed answer is passed as typed; joinToGroup decides between
                            // an immediate join and the sign-in dialog.
                            joinToGroup(mainGroupListBean, answerInputEditText.getText().toString().trim());
                        }
                    });
                    return view;
                }
            };
            groupsListView.setAdapter(adapter);

            // One marker per group at its parsed coordinates. Earlier markers are not removed
            // first, and a non-numeric coordinate throws before its marker is added.
            for (int i = 0; i < result.size(); i++) {
                LatLng userLocation = new LatLng(Double.parseDouble(result.get(i).getLat()), Double.parseDouble(result.get(i).getLng()));
                getGoogleMap().addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_icon)));
            }
        } else {
            // Clears the shared list and the adapter so stale groups are not shown, then swaps in
            // the empty-state text.
            dataStorage.setListGroups(null);
            groupsListView.setAdapter(null);
            createNewGroupEmptyTextView.setVisibility(View.VISIBLE);
            groupsListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        // Cancelling each running task makes its onPostExecute skip its UI work after the fragment
        // is gone, so their progress dialogs are closed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if(fetchListMapGroupDataTask != null) {
            fetchListMapGroupDataTask.progressDialog.dismiss();
            fetchListMapGroupDataTask.cancel(true);
            fetchListMapGroupDataTask = null;
        }
        if(fetchListMapGroupDataTaskWithLogin != null) {
            fetchListMapGroupDataTaskWithLogin.progressDialog.dismiss();
            fetchListMapGroupDataTaskWithLogin.cancel(true);
            fetchListMapGroupDataTaskWithLogin = null;
        }
        if(joinExistingGroupTask != null) {
            joinExistingGroupTask.progressDialog.dismiss();
            joinExistingGroupTask.cancel(true);
            joinExistingGroupTask = null;
        }
        // The registration and login tasks show mProgressDialog, which is dismissed above, so
        // these two are only cancelled here.
        if(registrationTask != null) {
            registrationTask.cancel(true);
            registrationTask = null;
        }
        if(loginAsyncTask != null) {
            loginAsyncTask.cancel(true);
            loginAsyncTask = null;
        }
    }

    public void joinToGroup(MainGroupListBean mainGroupListBean, String answer) {
        // Logged-in users join immediately with the row's values. Otherwise the sign-in dialog
        // stores them for later, and nothing is sent yet.
        if(ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
            JoinGroupRequest joinGroupRequest =
                    new JoinGroupRequest(answer, String.valueOf(mainGroupListBean.getGroupId()), ZalvirexPreferenceUtils.getUserId(getAttachedActivity()));
            joinExistingGroupTask = new JoinExistingGroupTask(joinGroupRequest, mainGroupListBean);
            joinExistingGroupTask.execute();
        } else {
            showLoginRegisterDialogAndJoin(mainGroupListBean, answer);
        }
    }

    /**
     * AlertDialog variant of the sign-in prompt: the positive button opens registration and the
     * negative button opens login. Both remember the group and answer and wait for a
     * JOIN_TO_GROUP_REQUEST_CODE result.
     */
    public void showLoginRegisterDialogAndJoinOld(final MainGroupListBean mainGroupListBean, final String answer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getAttachedActivity());
        builder.setMessage(getAttachedActivity().getString(R.string.youHaveToRegisterFirst));
        builder.setPositiveButton(getAttachedActivity().getString(R.string.register),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                        gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ZalvirexAndroid Join Or Create A Group Screen")
                                .setAction("Register button via join")
                                .build());
                        currMainGroupListBean = mainGroupListBean;
                        currAnswer = answer;
                        Intent intent = new Intent(getAttachedActivity(), RegisterActivity.class);
                        startActivityForResult(intent, JOIN_TO_GROUP_REQUEST_CODE);
                    }
                });
        builder.setNegativeButton(getAttachedActivity().getString(R.string.login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // A click while already logged in does nothing, since no screen is started.
               if(!ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
                   Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                   gaTracker.send(new HitBuilders.EventBuilder()
                           .setCategory("ZalvirexAndroid Join Or Create A Group Screen")
                           .setAction("Login button via")
                           .build());
                   currMainGroupListBean = mainGroupListBean;
                   currAnswer = answer;
                   Intent intent = new Intent(getAttachedActivity(), LoginActivity.class);
                   startActivityForResult(intent, JOIN_TO_GROUP_REQUEST_CODE);
               }
            }
        });
        builder.show();
    }

    public void showLoginRegisterDialogAndJoin(final MainGroupListBean mainGroupListBean, final String answer) {
        // Without connectivity no dialog appears, and the join tap has no further effect.
        if(NetworkUtil.checkInternetConnectivity(getAttachedActivity())) {
            SignInDialog signInDialog = new SignInDialog(getAttachedActivity(), getAttachedActivity().getString(R.string.youHaveToRegisterFirst), new SignInInterface() {
                @Override
                public void loginUser() {
                    // Skipped when already logged in; otherwise the pending join is stored before
                    // LoginActivity opens.
                    if(!ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
                        Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                        gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ZalvirexAndroid Join Or Create A Group Screen")
                                .setAction("Login button via join ")
                                .build());
                        currMainGroupListBean = mainGroupListBean;
                        currAnswer = answer;
                        Intent intent = new Intent(getAttachedActivity(), LoginActivity.class);
                        startActivityForResult(intent, JOIN_TO_GROUP_REQUEST_CODE);
                    }
                }

                @Override
                public void loginOrRegisterWithFacebook() {
                    Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ZalvirexAndroid Create Group Screen")
                            .setAction("Sign In Facebook button via join")
                            .build());
                    // The Facebook path stores the pending join and then runs loginProgress. That
                    // leads to LoginAsyncTask, which either joins or sends the user to detail
                    // registration.
                    if(!ZalvirexPreferenceUtils.isLogin(getAttachedActivity())) {
                        if(NetworkUtil.checkInternetConnectivity(getAttachedActivity())) {
                            currMainGroupListBean = mainGroupListBean;
                            currAnswer = answer;
                            loginProgress();
                        }

                    }
                }

                @Override
                public void registerUser() {
                    Tracker gaTracker = ((ZalvirexApplication) getAttachedActivity().getApplication()).getGaTracker();
                    gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ZalvirexAndroid Join Or Create A Group Screen")
                            .setAction("Register button via join")
                            .build());
                    // Registration stores the pending join without checking login state first.
                    currMainGroupListBean = mainGroupListBean;
                    currAnswer = answer;
                    Intent intent = new Intent(getAttachedActivity(), RegisterActivity.class);
                    startActivityForResult(intent, JOIN_TO_GROUP_REQUEST_CODE);
                }
            });
            signInDialog.setCancelable(true);
            // A transparent window background lets only the dialog layout's own drawing show
            // around its content.
            signInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            signInDialog.show();
        }
    }

    /**
     * Registers the user on the server, saves the returned id and nickname to preferences, and on
     * success marks the user logged in and offers the pending join.
     */
    private class RegistrationTask extends AsyncTask<String, String, JSONObject> {

        private RegistrationRequest registrationRequest;

        public RegistrationTask(RegistrationRequest registrationRequest) {
            this.registrationRequest = registrationRequest;
        }

        @Override
        public void onPreExecute() {
            // The last two arguments make the dialog non-indeterminate and not cancelable by the
            // user, so it stays until onPostExecute or onDestroy dismisses it.
            mProgressDialog = ProgressDialog.show(getAttachedActivity(), getString(R.string.registeringUser)
                    , getString(R.string.pleaseWait), false, false);
        }

        @Override
        public JSONObject doInBackground(String... params) {
            // A task cancelled before it starts skips the server call.
            if(isCancelled()) {
                return null;
            }
            JSONObject result = ServerDAO.userRegistration(registrationRequest);
            if(result !=null){
                try {
                    if (result.optBoolean("success", false)) {
                        JSONArray jsonResultArr = result.getJSONArray("result");
                        if(jsonResultArr != null) {
                            // Each entry's UserID is saved, overwriting the last. The first entry
                            // whose nickname fetch succeeds returns at once. A JSONException or
                            // IOException for an entry moves on to the next, and an empty id is
                            // saved without a nickname fetch. The server JSON is returned
                            // unchanged in every case.
                            for (int i = 0; i < jsonResultArr.length(); i++) {
                                try {
                                    JSONObject jsonObject = jsonResultArr.getJSONObject(i);
                                    String userId = jsonObject.getString("UserID");
                                    ZalvirexPreferenceUtils.saveUserId(JoinOrCreateGroupMapFragment.this.getAttachedActivity(), userId);
                                    if(!TextUtils.isEmpty(userId)) {
                                        try {
                                            String userNick = ServerDAO.getUserNickName(userId);
                                            ZalvirexPreferenceUtils.saveUserNickname(JoinOrCreateGroupMapFragment.this.getAttachedActivity(), userNick);
                                            return result;
                                        } catch (IOException ie) {
                                            Log.e(TAG, "ServerDAO getUserNickName error", ie);
                                        }
                                    }
                                } catch (JSONException je) {
                                    Log.e(TAG, "JSONException RegistrationTask doInBackground error", je);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException RegistrationTask onPostExecute", e);
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            if(!isCancelled()) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Success marks the user logged in even when the result array is empty. A
                // non-empty array shows the server message with an OK button that sends the
                // pending join; an empty one only shows a toast. A failure shows the server
                // message, and a null response shows operationFailed.
                if (result != null) {
                    try {
                        if (result.optBoolean("success", false)) {
                            ZalvirexPreferenceUtils.setIsLogin(getAttachedActivity(), true);
                            JSONArray jsonResultArr = result.getJSONArray("result");
                            if(jsonResultArr.length() > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getAttachedActivity());
                                builder.setMessage(result.getString("message"));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        joinToTheGroup();
                                    }
                                });
                                builder.show();
                            } else {
                                final Toast toast = Toast.makeText(getAttachedActivity(), result.getString("message"), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } else {
                            final Toast toast = Toast.makeText(getAttachedActivity(), result.getString("message"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException RegistrationTask onPostExecute", e);
                    }
                } else {
                    final Toast toast = Toast.makeText(getAttachedActivity(), R.string.operationFailed, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Cleared only in the uncancelled path; a cancelled task is cleared by onDestroy
                // instead.
                registrationTask = null;
            }
        }
    }

    private RegistrationTask registrationTask = null;
    private LoginAsyncTask loginAsyncTask = null;

    /**
     * Logs in with the Facebook email and id, using the app's own AsyncTask class rather than the
     * platform one.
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
            if(!isCancelled()) {
                mProgressDialog = ProgressDialog.show(getAttachedActivity(), getString(R.string.loggingIn)
                        , getString(R.string.pleaseWait), false, false);
            }
        }

        @Override
        public LoginResponse doInBackground(Void... params) {
            // On an IOException from either server call the response becomes null. A user id
            // already saved from the first UserModel stays in preferences even when the nickname
            // fetch then fails.
            LoginResponse loginResponse = null;
            try {
                loginResponse = ServerDAO.userLogin(loginRequest);
                if (loginResponse != null && loginResponse.isSuccess()) {
                    List<UserModel> userModelList = loginResponse.getResult();
                    if (userModelList != null && !userModelList.isEmpty()) {
                        int userId = userModelList.get(0).getUserId();
                        ZalvirexPreferenceUtils.saveUserId(JoinOrCreateGroupMapFragment.this.getAttachedActivity(), String.valueOf(userId));
                        String userNickname = ServerDAO.getUserNickName(String.valueOf(userId));
                        ZalvirexPreferenceUtils.saveUserNickname(JoinOrCreateGroupMapFragment.this.getAttachedActivity(), userNickname);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "userLogin Error", e);
                loginResponse = null;
            }
            return loginResponse;
        }

        @Override
        public void onPostExecute(LoginResponse result) {
            // The shared dialog is dismissed before the cancel check here, whereas
            // RegistrationTask checks first.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if(!isCancelled()) {
                if (result == null) {
                    ZalvirexUtils.showDialog(getAttachedActivity(), getString(R.string.loginError));
                } else {
                    // Success saves the email, sets the logged-in flag and sends the pending join.
                    // A failed login opens RegisterDetailActivity prefilled with the email, the
                    // Facebook id, the current position and the nickname suggestion. Its result
                    // returns under REGISTER_DETAIL_REQUEST_CODE and starts RegistrationTask.
                    if (result.isSuccess()) {
                        ZalvirexPreferenceUtils.saveEmailId(getAttachedActivity(), loginRequest.getEmail());
                        ZalvirexPreferenceUtils.setIsLogin(getAttachedActivity(), true);
                        joinToTheGroup();
                    } else {
                        Intent intent = new Intent(getAttachedActivity(), RegisterDetailActivity.class);
                        intent.putExtra("", new RegistrationRequest(loginRequest.getEmail(), "", ZalvirexUtils.CURRENT_LATITUDE,
                                ZalvirexUtils.CURRENT_LONGITUDE, nickNameSuggestion, loginRequest.getFacebookId()));
                        startActivityForResult(intent, REGISTER_DETAIL_REQUEST_CODE);
                    }
                    // Cleared only when a response arrived; after a null result the field stays
                    // set until onDestroy.
                    loginAsyncTask = null;
                }
            }
        }
    }

    /**
     * Fetches groups for a logged-in user around userCoordinates, sending the saved user id.
     */
    public class FetchListMapGroupDataTaskWithLogin extends AsyncTask<Void, Void, List<MainGroupListBean>> {

        /**
         * Package-visible so onDestroy can dismiss it directly.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getAttachedActivity(),
                    getAttachedActivity().getString(R.string.fetchNearbyGroups), getAttachedActivity().getString(R.string.pleaseWait), false, false);
        }

        @Override
        protected List<MainGroupListBean> doInBackground(Void... params) {
            // Cancellation is checked only before the call; a call already under way runs to
            // completion.
            return isCancelled() ? null : ZalvirexParsing.getExistingGroupsListData(getAttachedActivity(),
                    userCoordinates.latitude, userCoordinates.longitude, ZalvirexPreferenceUtils.getUserId(getAttachedActivity()));
        }

        @Override
        protected void onPostExecute(List<MainGroupListBean> result) {
            if(!isCancelled()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null or empty list leads to the empty state in initListOfGroups.
                initListOfGroups(result);
                fetchListMapGroupDataTaskWithLogin = null;
            }
        }
    }

    /**
     * Logged-out fetch. It reads the ZalvirexUtils position when it runs rather than the
     * userCoordinates snapshot.
     */
    public class FetchListMapGroupDataTask extends AsyncTask<Void, Void, List<MainGroupListBean>> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getAttachedActivity(),
                    getAttachedActivity().getString(R.string.fetchNearbyGroups), getAttachedActivity().getString(R.string.pleaseWait), false, false);
        }

        @Override
        protected List<MainGroupListBean> doInBackground(Void... params) {
            return isCancelled() ? null : ZalvirexParsing.getMainListData(getAttachedActivity(),
                    ZalvirexUtils.CURRENT_LATITUDE, ZalvirexUtils.CURRENT_LONGITUDE);
        }

        @Override
        protected void onPostExecute(List<MainGroupListBean> result) {
            if(!isCancelled()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                initListOfGroups(result);
                fetchListMapGroupDataTask = null;
            }
        }
    }

    /**
     * Sends one join request and reports the server's message. On success it sets the host
     * activity's result to the joined group.
     */
    public class JoinExistingGroupTask extends AsyncTask<Void, Void, JoinGroupResponse> {

        ProgressDialog progressDialog;
        JoinGroupRequest joinGroupRequest;
        MainGroupListBean mainGroupListBean;

        public JoinExistingGroupTask(JoinGroupRequest joinGroupRequest, MainGroupListBean mainGroupListBean) {
            this.joinGroupRequest = joinGroupRequest;
            this.mainGroupListBean = mainGroupListBean;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getAttachedActivity(),
                    getAttachedActivity().getString(R.string.joinToExistingGroup), getAttachedActivity().getString(R.string.pleaseWait), false, false);
        }

        @Override
        protected JoinGroupResponse doInBackground(Void... params) {
            JoinGroupResponse joinGroupResponse = null;
            try {
                // An IOException leaves the response null, which onPostExecute reports as
                // operationFailed.
                joinGroupResponse = ServerDAO.joinGroup(joinGroupRequest);
            } catch (IOException e) {
            }
            return joinGroupResponse;
        }

        @Override
        protected void onPostExecute(JoinGroupResponse result) {
            if (isCancelled()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != null) {
                // The result intent, carrying the group under "GROUP_ITEM", is set before the
                // message is shown, so the host returns RESULT_OK with that group whenever it
                // finishes.
                if (result.getResponse().isSuccess()) {
                    Intent intent = new Intent();
                    intent.putExtra("GROUP_ITEM", mainGroupListBean);
                    getAttachedActivity().setResult(Activity.RESULT_OK, intent);
                    ZalvirexUtils.showDialogCloseActivity(getAttachedActivity(), result.getResponse().getMessage());
                } else {
                    ZalvirexUtils.showDialog(getAttachedActivity(), result.getResponse().getMessage());
                }
            } else {
                ZalvirexUtils.showDialog(getAttachedActivity(), getAttachedActivity().getString(R.string.operationFailed));
            }
            // Cleared after every uncancelled result, whether the join succeeded, failed or
            // returned nothing.
            joinExistingGroupTask = null;
        }
    }

}
