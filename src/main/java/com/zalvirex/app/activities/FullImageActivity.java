/*
 * Shows a group's photos full screen in a swipeable pager, with a top bar (author, date and time,
 * like count, share and back buttons) and a bottom bar (comment count) drawn over the image. The
 * pager's pages come straight from the shared list held by LoadingMediaModelsService, so the
 * screen has no photo list of its own; paging near the end of that list starts a background load
 * of the next page and refreshes the pager when it finishes. Tapping the image toggles both bars
 * with animations and switches the window in and out of full screen. The share button opens a
 * dialog of targets with two prepended entries, Save and Facebook, that route back into
 * saveImageOnDevice and startLoginProgressForPost. Facebook posting falls back through three app
 * dialogs and then a web feed dialog.
 */
package com.zalvirex.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.components.ExtendedViewPager;
import com.zalvirex.app.dialogs.ShareActionsDialog;
import com.zalvirex.app.fragments.FullImageFragment;
import com.zalvirex.app.interfaces.FacebookCall;
import com.zalvirex.app.interfaces.GetMediaAsyncTaskCallbacks;
import com.zalvirex.app.interfaces.MediaLoadedCallback;
import com.zalvirex.app.interfaces.SaveImageCall;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.services.LoadingMediaModelsService;
import com.zalvirex.app.utils.AsyncTask;
import com.zalvirex.app.utils.CrashReporter;
import com.zalvirex.app.utils.DateUtils;
import com.zalvirex.app.utils.FileUtils;
import com.zalvirex.app.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * startLoginProgressForPost and saveImageOnDevice are the methods of FacebookCall and
 * SaveImageCall that this activity provides.
 */
public class FullImageActivity extends BaseTrackedFragmentActivity implements FacebookCall, SaveImageCall {
    private ExtendedViewPager pager;
    private PhotosPagerAdapter photosPagerAdapter;

    /**
     * Read permissions requested when startLoginProgressForPost has to open a new Facebook
     * session.
     */
    public static final List<String> FB_PERMISSIONS = Arrays.asList("email", "public_profile");

    /**
     * Intent extra holding the pager index to open at; it is read in onCreate and written again
     * when this screen relaunches itself or hands off to the comments screen.
     */
    public static final String CURRENT_POSITION_IN_LIST_PARAM_NAME = "CURRENT_POSITION_IN_LIST";

    /**
     * Used only as a key in the saved instance state, so the bars keep their visibility across
     * recreation.
     */
    public static final String MENU_VISIBLE_PARAM = "MENU_VISIBLE";

    /**
     * Intent extra holding the serialized group whose id drives page loading and whose name goes
     * into Facebook posts.
     */
    public static final String CURRENT_GROUP_PARAM = "CURRENT_GROUP";

    /**
     * Pixel height of the system status bar, used as the top bar's top margin because the window
     * is laid out under the status bar.
     */
    private int statusBarHeight;

    private View topLayoutView;
    private FrameLayout.LayoutParams topLayoutViewLayoutParams;
    private View bottomLayoutView;
    private TextView userNameView;
    private TextView timeTopView;
    private TextView countStarTextView;
    private TextView countCommentsTextView;
    private LinearLayout starLayout;

    /**
     * Starts true, is flipped by clickOnLayout and is restored from saved state; it decides which
     * of the show and hide paths runs.
     */
    private boolean menuIsVisible = true;
    private int currentPositionInList;

    private MainGroupListBean currentGroup;

    private UiLifecycleHelper uiHelper;
    /**
     * Taken from the application's data storage; its total array backs the adapter. When it is
     * null, onCreate builds no pager and the share, comments and resume paths return early.
     */
    private LoadingMediaModelsService loadingMediaModelsService = null;
    /**
     * Non-null only while this screen waits for a load that was already running when it opened;
     * onDestroy unregisters it if it is still set.
     */
    private MediaLoadedCallback mediaLoadedCallback = null;

    /**
     * Page size from resources; it sets how many items each background load asks for and how close
     * to the end of the loaded items a page must be to trigger the next load.
     */
    private int countOfImagesOnPage;

    public static final String GA_TAG = "ZalvirexAndroid Full Image Screen";

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                callFb(session);
            }
        }
    };

    /**
     * The order matters: the window flags and status bar height come before the top bar margin,
     * the lifecycle helper is created before any Facebook work, and the pager is wired before the
     * first updatePhotoData call, which reads the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_image_activity);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Lets the window extend under the status bar; the margin set at the end of onCreate then
        // keeps the top bar below it.
        attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getWindow().setAttributes(attrs);

        countOfImagesOnPage = getResources().getInteger(R.integer.count_of_items_on_page);

        // The helper gets no session callback; each lifecycle method below forwards to it so
        // pending Facebook dialog calls survive pause, recreation and activity results.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);

        String packageName = getPackageName();
        String versionName = getPackageVersion(getApplicationContext());
        // The subject is "Error: " plus the package name plus the version name in parentheses,
        // where the version is "UNKNOWN" if the lookup fails.
        String crashEmailSubject = "Error: " + packageName + " (" + versionName + ")";
        CrashReporter crashReporter = new CrashReporter(this, crashEmailSubject);
        // Replaces the process-wide default handler each time this activity is created, not only
        // for this screen.
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);

        statusBarHeight = getStatusBarHeight();

        starLayout = (LinearLayout) findViewById(R.id.starLayout);

        userNameView = (TextView) findViewById(R.id.userNameTopView);
        timeTopView = (TextView) findViewById(R.id.timeTopView);

        countStarTextView = (TextView) findViewById(R.id.countStarTextView);
        countCommentsTextView = (TextView) findViewById(R.id.countCommentsTextView);

        ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the service there is no photo to share.
                if (pager == null) {
                    return;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/*");

                PackageManager pm = getPackageManager();
                List<ResolveInfo> resInfoList = pm.queryIntentActivities(sendIntent, 0);

                // Any package name that contains "facebook" counts as the Facebook app being
                // installed.
                boolean facebookIsPresentInList = false;
                for (ResolveInfo resolveInfo : resInfoList) {
                    if (resolveInfo.activityInfo.packageName != null) {
                        if (resolveInfo.activityInfo.packageName.contains("facebook")) {
                            facebookIsPresentInList = true;
                            break;
                        }
                    }
                }

                // When no Facebook target exists, a synthetic entry marked with CUSTOM_FB_PACKAGE
                // is put at the front so Facebook is always offered.
                if (!facebookIsPresentInList) {
                    ResolveInfo resolveInfoFB = new ResolveInfo();
                    resolveInfoFB.activityInfo = new ActivityInfo();
                    resolveInfoFB.activityInfo.packageName = CUSTOM_FB_PACKAGE;
                    resolveInfoFB.activityInfo.name = getString(R.string.facebook);
                    resInfoList.add(0, resolveInfoFB);
                }

                // Save is inserted at index 0 after Facebook, so it comes first: with targets A
                // and B and no Facebook app the list becomes Save, Facebook, A, B.
                ResolveInfo resolveInfoSave = new ResolveInfo();
                resolveInfoSave.activityInfo = new ActivityInfo();
                resolveInfoSave.activityInfo.packageName = CUSTOM_SAVE_IMAGE_PACKAGE;
                resolveInfoSave.activityInfo.name = getString(R.string.save);
                resInfoList.add(0, resolveInfoSave);

                MediaModel mediaModel = photosPagerAdapter.getListItemElement(pager.getCurrentItem());
                showShareDialog(FullImageActivity.this, mediaModel, resInfoList);
            }
        });

        userNameView.setTypeface(FontUtil.getInstance().getTypeface());
        timeTopView.setTypeface(FontUtil.getInstance().getTypeface());
        countStarTextView.setTypeface(FontUtil.getInstance().getTypefaceBold());
        countCommentsTextView.setTypeface(FontUtil.getInstance().getTypefaceBold());

        ZalvirexApplication zalvirexApplication = (ZalvirexApplication) getApplication();
        loadingMediaModelsService = zalvirexApplication.getDataStorage().getLoadingMediaModelsService();

        // Can be null if the extra is missing; loading and posting then call getGroupId and
        // getGroupName on it.
        currentGroup = (MainGroupListBean) (getIntent().getSerializableExtra(CURRENT_GROUP_PARAM));

        // Defaults to index 1, not 0, when the extra is absent.
        currentPositionInList = getIntent().getIntExtra(
                CURRENT_POSITION_IN_LIST_PARAM_NAME, 1);

        // Without the service, no pager or adapter is created, and both fields stay null; the
        // screen then shows no photo, and onResume and the bar buttons do nothing.
        if (loadingMediaModelsService != null) {
            pager = (ExtendedViewPager) findViewById(R.id.photoViewPager);
            // Keeps up to three pages on each side of the current one alive, so nearby photos do
            // not reload when swiping back and forth.
            pager.setOffscreenPageLimit(3);
            photosPagerAdapter = new PhotosPagerAdapter(
                    getSupportFragmentManager());
            pager.setAdapter(photosPagerAdapter);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @SuppressWarnings("ResourceType")
                @Override
                public void onPageSelected(final int position) {
                    // FragmentPagerAdapter tags its fragments "android:switcher:" plus the
                    // container id, a colon and the item id, which is the position by default; the
                    // lookup returns null for pages not yet created.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.photoViewPager + ":" + pager.getCurrentItem());
                    if (fragment != null) {
                        ((FullImageFragment) fragment).refresh();
                    }

                    // Besides filling the bars, this may start loading the next page when the new
                    // position is close to the end.
                    updatePhotoData(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Set before the bars are filled so that both read the same index.
            pager.setCurrentItem(currentPositionInList);

            updatePhotoData(currentPositionInList);

            pager.setPadding(0, 0, 0, 0);

            // A load that is already running when the screen opens would otherwise finish without
            // the pager learning about the new items.
            if (loadingMediaModelsService.isLoading()) {
                mediaLoadedCallback = new MediaLoadedCallback() {
                    @SuppressWarnings("ResourceType")
                    @Override
                    public void onMediaLoaded() {
                        // The callback unregisters itself and clears the field before updating, so
                        // onDestroy and updatePhotoData do not try to unregister it a second time.
                        loadingMediaModelsService.unregisterMediaLoadedCallback(mediaLoadedCallback);
                        mediaLoadedCallback = null;
                        updateMediaList();
                    }
                };

                loadingMediaModelsService.registerMediaLoadedCallback(mediaLoadedCallback);
            }
        }

        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bottomLayoutView = findViewById(R.id.bottomLayoutView);
        // Tapping the bottom bar opens the comments screen at the current index with the same
        // group and closes this screen.
        bottomLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager == null) {
                    return;
                }
                Intent intent = new Intent(FullImageActivity.this, CommentsImageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(CURRENT_POSITION_IN_LIST_PARAM_NAME, pager.getCurrentItem());
                intent.putExtra(CURRENT_GROUP_PARAM, currentGroup);
                startActivity(intent);
                finish();
            }
        });

        topLayoutView = findViewById(R.id.topLayoutView);
        topLayoutViewLayoutParams = (FrameLayout.LayoutParams) topLayoutView.getLayoutParams();
        // The visibility is applied without animation only when the saved state holds the key; on
        // a first launch the bars stay as the layout defines them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(MENU_VISIBLE_PARAM)) {
                menuIsVisible = savedInstanceState.getBoolean(
                        MENU_VISIBLE_PARAM, menuIsVisible);
                drawDefaultMenuState();
            }
        }

        // The layout params object is changed in place; it takes effect on the next layout pass.
        topLayoutViewLayoutParams.setMargins(0, statusBarHeight, 0, 0);
    }

    /**
     * Called after the shared list grows: notifyDataSetChanged makes the pager read the new count,
     * the bars are refilled for the current index, and the current page's fragment, if already
     * created, is told to update.
     */
    @SuppressWarnings("ResourceType")
    public void updateMediaList() {
        if (pager != null && photosPagerAdapter != null) {
            photosPagerAdapter.notifyDataSetChanged();
            updatePhotoData(pager.getCurrentItem());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.photoViewPager + ":" + pager.getCurrentItem());
            if (fragment != null) {
                ((FullImageFragment) fragment).update();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing results to the helper lets it match them to dialogs it tracked with
        // trackPendingDialogCall; errors are only logged under GA_TAG and completion is ignored.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e(GA_TAG, String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {}
        });
    }

    /**
     * Looks up the framework dimension named status_bar_height; an identifier of 0 means it does
     * not exist, and the method then returns 0 so the top bar gets no margin.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Placeholder models (isEmpty true) are ignored. Because the adapter and pager are always
     * created together, a non-null adapter means pager is set too.
     */
    public void deleteMediaModel(MediaModel mediaModel) {
        if (photosPagerAdapter != null && !mediaModel.isEmpty()) {
            photosPagerAdapter.removeElement(mediaModel);
            photosPagerAdapter.notifyDataSetChanged();

            int position = pager.getCurrentItem();

            // Clamps the index after the list shrinks: with 5 items and the last one, index 4,
            // deleted, the count becomes 4 and 4 is greater than 3, so the index becomes 3. Index
            // 0 is kept even when the list is now empty.
            if (position != 0 && position > photosPagerAdapter.getCount() - 1) {
                position = photosPagerAdapter.getCount() - 1;
            }

            // The screen is restarted with the clamped index and the same group rather than only
            // refreshing the pager.
            Intent intent = new Intent(this, FullImageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(CURRENT_POSITION_IN_LIST_PARAM_NAME, position);
            intent.putExtra(CURRENT_GROUP_PARAM, currentGroup);
            startActivity(intent);
        }
    }

    public boolean isMenuIsVisible() {
        return menuIsVisible;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before the super call, alongside the helper's own state.
        outState.putBoolean(MENU_VISIBLE_PARAM, menuIsVisible);

        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        // Without this the service would keep a callback that calls updateMediaList on a destroyed
        // activity.
        if (loadingMediaModelsService != null && mediaLoadedCallback != null) {
            loadingMediaModelsService.unregisterMediaLoadedCallback(mediaLoadedCallback);
        }
    }

    /**
     * Posts at once if a Facebook session is already open; otherwise it opens one with the login
     * UI allowed and posts when the callback reports it open.
     */
    @Override
    public void startLoginProgressForPost() {
        Session session = Session.getActiveSession();

        if (session != null && session.isOpened()) {
            callFb(session);
        } else {
            openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {

                    if (session.isOpened()) {
                        callFb(session);
                    }
                }

            }, FB_PERMISSIONS);
        }
    }

    /**
     * Any exception, including one from a missing pager or group, is logged and swallowed, so a
     * failed post shows nothing to the user.
     */
    private void callFb(Session session) {
        try {
            MediaModel mediaModel = photosPagerAdapter.getListItemElement(pager.getCurrentItem());
            doFacebookPost(this, uiHelper, mediaModel, currentGroup.getGroupName());
        } catch (Exception e) {
            Log.e(FullImageActivity.class.getSimpleName(), "Error in doFacebookPost call", e);
        }
    }

    /**
     * Builds a fresh session and opens it only if a cached token was loaded or login UI is
     * allowed; otherwise it returns null and leaves the active session alone. The only caller here
     * passes true, so that call always opens it.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        Session activeSession = new Session.Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(activeSession.getState()) || allowLoginUI) {
            Session.setActiveSession(activeSession);
            activeSession.openForRead(openRequest);
            return activeSession;
        }
        return null;
    }

    public static void showShareDialog(Context context, MediaModel mediaModel,
                                 List<ResolveInfo> resInfoList) {
        ShareActionsDialog shareActionsDialog = new ShareActionsDialog(context, mediaModel, resInfoList);
        // A transparent window background lets only the dialog layout's own shape be drawn.
        shareActionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shareActionsDialog.show();
    }

    /**
     * Uses the package of the generated R class rather than getPackageName; any exception leaves
     * the result "UNKNOWN".
     */
    public String getPackageVersion(Context context) {
        String versionName = "UNKNOWN";

        try
        {
            String packageName = R.class.getPackage().getName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (Exception e) {}

        return versionName;
    }

    /**
     * The top bar slides down from twice its height above its place over 300 ms, for example from
     * -240 px for a 120 px bar, while the bottom bar fades in over 600 ms.
     */
    public void setMenuVisible() {
        TranslateAnimation translateAnimationTop = new TranslateAnimation(
                topLayoutView.getLeft(), topLayoutView.getLeft(),
                -topLayoutView.getHeight() * 2, 0);

        translateAnimationTop.setDuration(300);

        translateAnimationTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible when the animation starts, so the bar is drawn while it slides in.
                topLayoutView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(600);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottomLayoutView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Clearing full screen brings the status bar back together with the bars.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        topLayoutView.startAnimation(translateAnimationTop);
        bottomLayoutView.startAnimation(alphaAnimation);
    }

    /**
     * Applies the hidden state at once, with no animation; used when restoring after recreation.
     */
    public void setMenuInvisibleByDefault() {
        topLayoutView.setVisibility(View.INVISIBLE);
        bottomLayoutView.setVisibility(View.INVISIBLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Applies the shown state at once, with no animation; used when restoring after recreation.
     */
    public void setMenuVisibleByDefault() {
        topLayoutView.setVisibility(View.VISIBLE);
        bottomLayoutView.setVisibility(View.VISIBLE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The reverse of setMenuVisible: the top bar slides up by twice its height over 600 ms and the
     * bottom bar fades out over 500 ms with an accelerating curve.
     */
    public void setMenuInvisible() {
            TranslateAnimation translateAnimationTop = new TranslateAnimation(
                    topLayoutView.getLeft(), topLayoutView.getLeft(), 0,
                    -topLayoutView.getHeight() * 2);

            translateAnimationTop.setDuration(600);

            translateAnimationTop.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden only at the end, so the bar stays drawn while it slides away.
                    topLayoutView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            alphaAnimation.setDuration(500);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayoutView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Full screen is set at once, so the status bar hides before the bars finish
            // animating.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            topLayoutView.startAnimation(translateAnimationTop);
            bottomLayoutView.startAnimation(alphaAnimation);
    }

    /**
     * Picks the instant, unanimated variant for the current flag.
     */
    public void drawDefaultMenuState() {
        if (menuIsVisible) {
            setMenuVisibleByDefault();
        } else {
            setMenuInvisibleByDefault();
        }
    }

    /**
     * Picks the animated variant for the current flag.
     */
    public void drawMenuState() {
        if (menuIsVisible) {
            setMenuVisible();
        } else {
            setMenuInvisible();
        }
    }

    /**
     * Flips the flag, animates to the new state and returns the new visibility.
     */
    public boolean clickOnLayout() {
        menuIsVisible = !menuIsVisible;
        drawMenuState();

        return menuIsVisible;
    }

    /**
     * With an empty list the screen closes. Otherwise it fills the bars from the model at the
     * position and then decides whether to load the next page.
     */
    private void updatePhotoData(int position) {
        if (photosPagerAdapter.getCount() == 0) {
            finish();
        } else {
            MediaModel mediaModel = photosPagerAdapter
                    .getListItemElement(position);

            // A placeholder has no data yet, so all texts are cleared, but the star still reflects
            // isLike.
            if (mediaModel.isEmpty()) {
                userNameView.setText("");
                timeTopView.setText("");
                countStarTextView.setText("");
                countCommentsTextView.setText("");

                starLayout.setBackgroundResource(!mediaModel.isLike() ? R.drawable.star : R.drawable.star_green);
            } else {
                userNameView.setText(mediaModel.getUsername());

                Date date = mediaModel.getDateCreated();

                if (date != null) {
                    timeTopView.setText(DateUtils.getSystemDateFormat().format(date)
                            + " "
                            + DateUtils.getSystemTimeFormat().format(date));
                } else {
                    timeTopView.setText("");
                }

                countStarTextView.setText(mediaModel.getTotalLikes());
                String totalComments = mediaModel.getTotalComments();
                // A comment count that is empty or "0" is shown as blank instead of a zero.
                if (TextUtils.isEmpty(totalComments) || "0".equals(totalComments)) {
                    countCommentsTextView.setText("");
                } else {
                    countCommentsTextView.setText(mediaModel.getTotalComments());
                }

                starLayout.setBackgroundResource(!mediaModel.isLike() ? R.drawable.star : R.drawable.star_green);
            }

            // Load the next page when the current item is a placeholder or close to the end of the loaded items
            if (((mediaModel != null && mediaModel.isEmpty()) || position > loadingMediaModelsService.getCountOfLoadedElements() - countOfImagesOnPage) && !loadingMediaModelsService.isAllImagesLoaded() && !loadingMediaModelsService.isLoading() && !loadingMediaModelsService.isInitElements()) {
                // The load started here reports back through updateMediaList, so a callback
                // waiting on an earlier load is dropped from the service.
                if (mediaLoadedCallback != null) {
                    loadingMediaModelsService.unregisterMediaLoadedCallback(mediaLoadedCallback);
                }

                // Marked as loading before the task starts, so a page change in the meantime does
                // not start a second task.
                loadingMediaModelsService.setLoading(true);

                // The serial executor runs these tasks one after another; the result list is
                // ignored because the service's own list is what the adapter reads.
                new LoadingMediaModelsService.GetMediaAsyncTask(loadingMediaModelsService,
                        countOfImagesOnPage, String.valueOf(currentGroup.getGroupId()),
                        ZalvirexPreferenceUtils.getUserId(this), new GetMediaAsyncTaskCallbacks() {
                    @Override
                    public void onPreExecute() {

                    }

                    @SuppressWarnings("ResourceType")
                    @Override
                    public void onPostExecute(List<MediaModel> result) {
                        updateMediaList();
                    }

                    @Override
                    public void onDoInBackground() {

                    }
                }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        uiHelper.onResume();
        if (pager != null) {
            // Refills the bars each time the screen returns and may start a load for the current
            // index.
            updatePhotoData(pager.getCurrentItem());
        }
    }

    /**
     * Tries four ways in order: a Messenger link dialog, a Messenger photo dialog with a local
     * copy of the image, the Facebook app's share dialog, and finally a web feed dialog that uses
     * the active session.
     */
    public static void doFacebookPost(final Activity contextActivity, UiLifecycleHelper facebookUiHelper, final MediaModel mediaModel, String currentGroupName) {
        final String pictureUrl = mediaModel.getImageUrl();

        FacebookDialog.MessageDialogBuilder builderMessenger = new FacebookDialog.MessageDialogBuilder(contextActivity)
                .setDescription(contextActivity.getString(R.string.shareDescription))
                .setName(contextActivity.getString(R.string.imageTakenAt) + " " + currentGroupName)
                .setApplicationName(contextActivity.getResources().getString(R.string.app_name))
                .setLink(pictureUrl)
                .setPicture(pictureUrl);

        if (builderMessenger.canPresent()) {
            FacebookDialog messengerShareDialog = builderMessenger.build();
            messengerShareDialog.present();
        } else if (FacebookDialog.canPresentMessageDialog(contextActivity, FacebookDialog.MessageDialogFeature.PHOTOS)) {
            FacebookDialog.PhotoMessageDialogBuilder builder = new FacebookDialog.PhotoMessageDialogBuilder(contextActivity);

            List<File> list = new ArrayList<>(1);

            // The image loader's disk cache returns the cached file for the image URL.
            File fileToShare = ImageLoader.getInstance().getDiskCache().get(mediaModel.getImageUrl());

            // The copy goes into the app's external Share folder, named after the blob name.
            File tmpFile = new File(contextActivity.getExternalFilesDir("Share"),
                    mediaModel.getBlobName());

            try {
                // A failed copy is only logged; the file is still attached to the dialog.
                FileUtils.copyFile(fileToShare, tmpFile);
            } catch (IOException e) {
                Log.e("Zalvirex share action", "Error file copy", e);
            }

            list.add(tmpFile);
            builder.addPhotoFiles(list);
            builder.setApplicationName(contextActivity.getResources().getString(R.string.app_name));
            FacebookDialog dialog = builder.build();
            dialog.present();
        } else if (FacebookDialog.canPresentShareDialog(contextActivity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(contextActivity)
                    .setLink(pictureUrl)
                    .setCaption(contextActivity.getString(R.string.shareDescription))
                    .setPicture(pictureUrl)
                    .setName(contextActivity.getString(R.string.imageTakenAt) + " " + currentGroupName)
                    .setApplicationName(contextActivity.getResources().getString(R.string.app_name))
                    .build();
            // Tracking the pending call lets the result that arrives in onActivityResult be
            // matched to this dialog.
            facebookUiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            // The feed post carries a name, a caption and the picture URL but no link.
            Bundle params = new Bundle();
            params.putString("name", contextActivity.getString(R.string.imageTakenAt) + " " + currentGroupName);
            params.putString("caption", contextActivity.getString(R.string.shareDescription));
            params.putString("picture", pictureUrl);

            WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(contextActivity,
                    Session.getActiveSession(),
                    params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            if (error == null) {
                                // A post id means the story was posted
                                final String postId = values.getString("post_id");
                                if (postId != null) {
                                    Toast.makeText(contextActivity, contextActivity.getString(R.string.fbPostedToFb), Toast.LENGTH_SHORT).show();
                                } else {
                                    // User clicked the Cancel button
                                    Toast.makeText(contextActivity, contextActivity.getString(R.string.fbPostingCancelled), Toast.LENGTH_SHORT).show();
                                }
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                                Toast.makeText(contextActivity, contextActivity.getString(R.string.fbPostingCancelled), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // Generic, ex: network error
                                Toast.makeText(contextActivity, contextActivity.getString(R.string.fbErrorWhilePosting), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }).build();
            feedDialog.show();
        }
    }

    /**
     * Copies the current photo from the image loader's disk cache into the public Pictures folder,
     * in a subfolder named after the app.
     */
    @Override
    public void saveImageOnDevice() {
        MediaModel mediaModel = photosPagerAdapter.getListItemElement(pager.getCurrentItem());

        File uploadedFile = ImageLoader.getInstance().getDiskCache().get(mediaModel.getImageUrl());

        String fileNameExt;

        // The extension follows the blob name: "photo.png" gives ".png", and anything other than
        // ".jpg" or ".png", including a null name, falls back to ".jpg".
        if (mediaModel.getBlobName() != null && mediaModel.getBlobName().endsWith(".jpg")) {
            fileNameExt = ".jpg";
        } else if (mediaModel.getBlobName() != null && mediaModel.getBlobName().endsWith(".png")) {
            fileNameExt = ".png";
        } else {
            fileNameExt = ".jpg";
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Toast.makeText(this, R.string.saveErrorFailedToCreateDir, Toast.LENGTH_SHORT).show();
        } else {
            // The file is named by the model's row key, so saving the same photo again targets the
            // same file.
            File imageFile = new File(mediaStorageDir, mediaModel.getRowKey() + fileNameExt);

            try {
                FileUtils.copyFile(uploadedFile, imageFile);
                Toast.makeText(this, getString(R.string.savedSuccessfully) + " " + imageFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();

                // The media scan broadcast makes the new file show up in gallery apps.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(imageFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                Log.e("Zalvirex share action", "Error file copy", e);
                Toast.makeText(this, R.string.saveError, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns null when the pager was never built because the service was missing.
     */
    public MediaModel getListItemElement(int position) {
        return photosPagerAdapter != null ? photosPagerAdapter.getListItemElement(position) : null;
    }

    /**
     * Keeps no items of its own; count and items are read live from the service's total array, so
     * changes to that list become visible after notifyDataSetChanged.
     */
    private class PhotosPagerAdapter extends FragmentPagerAdapter {
        public PhotosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only its index under MODEL_PARAM, not the model itself.
            Bundle bundle = new Bundle();
            bundle.putInt(FullImageFragment.MODEL_PARAM, position);
            return FullImageFragment.newInstance(bundle);
        }

        @Override
        public int getCount() {
            return loadingMediaModelsService.getTotalArray().size();
        }

        public MediaModel getListItemElement(int position) {
            return loadingMediaModelsService.getTotalArray().get(position);
        }

        /**
         * Removes from the shared list and returns the service's result, which deleteMediaModel
         * does not check.
         */
        public boolean removeElement(MediaModel mediaModel) {
            return loadingMediaModelsService.removeElement(mediaModel);
        }
    }
}
