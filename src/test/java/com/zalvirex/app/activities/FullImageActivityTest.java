/*
 * Tests the full-screen photo pager on seeded group 1 and on the Hamburg group. It covers header
 * texts per page, surviving recreation, tap-to-toggle bars, the bottom bar opening comments, the
 * share actions, paging past the first page, and long-press delete or report. Screens are opened
 * through PhotoTestBase, so the shared media list in the application's data storage is filled as
 * the app fills it. Helpers find a page's TouchImageView, run view animations to their end by
 * hand, and press dialog buttons. Server-side effects appear only after the started IntentService
 * is run, and they are checked by querying the server through ServerDAO.
 */
package com.zalvirex.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.gson.Gson;

import com.zalvirex.app.PhotoTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.components.TouchImageView;
import com.zalvirex.app.dialogs.ReportDialog;
import com.zalvirex.app.dialogs.ShareActionsDialog;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.parsing.ZalvirexParsing;
import com.zalvirex.app.services.LoadingMediaModelsService;
import com.zalvirex.app.services.ReportMediaIntentService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FullImageActivityTest extends PhotoTestBase {

    private static String text(FullImageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The zoomable photo of the page, once downloaded from the server. */
    private static TouchImageView photo(FullImageActivity activity, int position) {
        // The lambda cannot assign a local variable, so a one-slot array carries the found view
        // out of the waitFor polls.
        TouchImageView[] found = new TouchImageView[1];
        waitFor(() -> {
            // The tag has the form FragmentPagerAdapter gives its page fragments,
            // "android:switcher:<pager id>:<position>". A page whose view is not made yet gives
            // null, find returns null for it, and the wait goes on.
            View page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.photoViewPager + ":" + position).getView();
            found[0] = find(page);
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first search in child order that returns the first TouchImageView found, or null if
     * the subtree has none.
     */
    private static TouchImageView find(View view) {
        if (view instanceof TouchImageView) {
            return (TouchImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TouchImageView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the views' animations to their end, as drawing frames would (Robolectric draws none). */
    private static void endAnimations(View... views) {
        for (View view : views) {
            // The first getTransformation call fixes the animation's start time at 0. The call at
            // the full duration then reaches its end, so any end listener runs as it would after
            // the last drawn frame.
            Animation animation = view.getAnimation();
            animation.getTransformation(0, new Transformation());
            animation.getTransformation(animation.getDuration(), new Transformation());
        }
    }

    /** The header: user, likes and comments (blank when none). */
    private static String header(FullImageActivity activity) {
        // The three texts are joined with single spaces, so an empty comment count leaves a
        // trailing blank, for example "Alice 0 ".
        return text(activity, R.id.userNameTopView) + " " + text(activity, R.id.countStarTextView)
                + " " + text(activity, R.id.countCommentsTextView);
    }

    @Test
    public void headerFollowsSwipeTapTogglesBarsBottomBarOpensComments() {
        ActivityController<FullImageActivity> screen = startPhoto(openGroup(), 1);
        FullImageActivity activity = screen.get();
        ViewPager pager = activity.findViewById(R.id.photoViewPager);
        // Seeded photos 1 to 3: Bob's with 2 likes and 2 comments, Alice's with none, Bob's with 1 like.
        assertEquals("Bob 2 2", header(activity));
        // Bob's time text is kept so the test can show that the time label changes with the page.
        String bobTime = text(activity, R.id.timeTopView);
        assertFalse(bobTime.isEmpty());
        pager.setCurrentItem(2);
        // Idling lets the page-change callbacks that rewrite the header run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice 0 ", header(activity));
        assertNotEquals(bobTime, text(activity, R.id.timeTopView));
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob 1 ", header(activity));
        // Turned once the photos around are shown: the screen comes back on the same photo.
        photo(activity, 2);
        // recreate destroys the activity and builds a new instance, so the activity variable must
        // be fetched again from the controller.
        screen.recreate();
        activity = screen.get();
        assertEquals("Bob 1 ", header(activity));

        View top = activity.findViewById(R.id.topLayoutView);
        View bottom = activity.findViewById(R.id.bottomLayoutView);
        // A tap on the photo starts the bar animations. Visibility is only checked after
        // endAnimations, and the second tap reverses the first.
        photo(activity, 3).performClick();
        endAnimations(top, bottom);
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        photo(activity, 3).performClick();
        endAnimations(top, bottom);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // The bottom bar passes the current pager position, 3, and group 1 on to the comments
        // screen, and finishes this screen.
        bottom.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra(CommentsImageActivity.CURRENT_POSITION_IN_LIST_PARAM_NAME, -1));
        assertEquals(1, ((MainGroupListBean) next.getSerializableExtra(CommentsImageActivity.CURRENT_GROUP_PARAM)).getGroupId());
        assertTrue(activity.isFinishing());
    }

    /** Opens the share dialog from the menu button and returns its list of actions. */
    private static ListView openShareDialog(FullImageActivity activity) {
        activity.findViewById(R.id.menuButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the share dialog is expected here; any other latest dialog fails the test.
        assertTrue(dialog instanceof ShareActionsDialog);
        return dialog.findViewById(R.id.actionListView);
    }

    private static List<String> labels(ListView actions) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, because the ListView
            // inside the dialog is never laid out.
            View row = actions.getAdapter().getView(i, null, actions);
            labels.add(((TextView) row.findViewById(R.id.actionValue)).getText().toString());
        }
        return labels;
    }

    /** Taps the share action with that label, as its row in the dialog. */
    private static void choose(ListView actions, String label) {
        int position = labels(actions).indexOf(label);
        // The click goes to the row view the adapter just built, which has to carry the action's
        // handler itself.
        actions.getAdapter().getView(position, null, actions).performClick();
    }

    /** Presses an AlertDialog button; the dialog answers through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] seedImage(String name) throws Exception {
        // Seed files are read relative to the working directory, so the shared or saved files can
        // be compared with them byte for byte.
        return Files.readAllBytes(new File("stubs/server/seed", name).toPath());
    }

    @Test
    public void shareToAnotherAppSendsTheCachedImageFile() throws Exception {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.ShareActivity");
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        // A made-up activity is registered that accepts ACTION_SEND with the default category and
        // any image type, so the share dialog lists it after its own Save and Facebook entries.
        // With no label set, its entry shows the class name.
        packageManager.addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(gallery, filter);
        FullImageActivity activity = openPhoto(2);
        // The test waits for page 2's image so the downloaded file exists before it is shared.
        photo(activity, 2);

        ListView actions = openShareDialog(activity);
        assertEquals(Arrays.asList("Save", "Facebook", gallery.getClassName()), labels(actions));
        choose(actions, gallery.getClassName());

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(gallery, sent.getComponent());
        // The stream extra is read as a file Uri, and its path is opened directly to compare the
        // bytes.
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Photo 2 is blue.png.
        assertArrayEquals(seedImage("blue.png"), Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    @Test
    public void saveCopiesThePhotoToPicturesAndScansIt() throws Exception {
        FullImageActivity activity = openPhoto(1);
        photo(activity, 1);
        // The saved file is named after the photo's row key, as <rowKey>.png under Pictures/Photo
        // Groups.
        String rowKey = activity.getListItemElement(1).getRowKey();

        choose(openShareDialog(activity), "Save");

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Photo Groups/" + rowKey + ".png");
        assertArrayEquals(seedImage("red.png"), Files.readAllBytes(saved.toPath()));
        // The last broadcast sent has to be the media-scanner request for exactly the saved file.
        Intent scan = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertEquals("Photo saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    /** The stand-in's active session outlives the test otherwise. */
    @After
    public void dropFacebookSession() {
        Session.setActiveSession(null);
    }

    @Test
    public void facebookSignsInAndPostsThroughTheFeedDialog() {
        // The session is also cleared at the start, so the flow begins with the sign-in dialog
        // rather than going straight to the feed.
        Session.setActiveSession(null);
        FullImageActivity activity = openPhoto(1);

        choose(openShareDialog(activity), "Facebook");
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(signIn).getView()).setText("alice@example.com");
        press(signIn, DialogInterface.BUTTON_POSITIVE);
        AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo taken at Alexanderplatz photo walk", shadowOf(feed).getTitle().toString());
        press(feed, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Posted to Facebook", ShadowToast.getTextOfLatestToast());

        // The session stays open: the next post goes straight to the feed dialog.
        choose(openShareDialog(activity), "Facebook");
        // With the session still open, the latest dialog here is the feed dialog, and its negative
        // button cancels the post.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Posting to Facebook cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoNearTheEndOfTheFirstPageLoadsTheNext() {
        // Hamburg's group holds 22 photos, two more than a page (count_of_items_on_page).
        MainGroupListBean harbour = ZalvirexParsing.getMainListData(app(), 53.5413, 9.9841).get(0);
        FullImageActivity activity = openPhoto(openGroup(harbour, 22), 1);
        LoadingMediaModelsService list = ((ZalvirexApplication) app()).getDataStorage().getLoadingMediaModelsService();
        waitFor(() -> list.getCountOfLoadedElements() == 22);
        // Index 21 is the 22nd photo, which lies past the first 20-item page, so it is filled only
        // by the second load.
        assertFalse(activity.getListItemElement(21).isEmpty());
    }

    @Test
    public void withoutTheGroupsListTheScreenOpensEmptyAndItsBarsDoNothing() {
        // As when the app restarts on this screen: no group screen has made the list.
        Intent intent = new Intent(app(), FullImageActivity.class).putExtra(FullImageActivity.CURRENT_GROUP_PARAM, aliceGroup());
        FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        // All three header texts are blank, so the trimmed header is empty.
        assertEquals("", header(activity).trim());
        activity.findViewById(R.id.menuButton).performClick();
        activity.findViewById(R.id.bottomLayoutView).performClick();
        // Neither tap opens a dialog or starts an activity when there is no list.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressOnOwnPhotoDeletesIt() throws Exception {
        FullImageActivity activity = openPhoto(0);
        MediaModel own = activity.getListItemElement(0);
        // Photo 0 belongs to user "1", the id that aliceGroup logs in with, so a long press offers
        // deletion.
        assertEquals("1", own.getUserId());

        photo(activity, 0).performLongClick();
        // The positive button confirms the deletion.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        LoadingMediaModelsService list = ((ZalvirexApplication) app()).getDataStorage().getLoadingMediaModelsService();
        // The local list drops from 5 to 4 at once and the screen restarts itself. The server
        // still holds 5 until the started service is run below.
        assertEquals(4, list.getTotalArray().size());
        assertFalse(list.getTotalArray().contains(own));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), restart.getComponent().getClassName());
        runStartedService(ReportMediaIntentService.class);
        assertEquals(4, mediaOnServer().size());
        assertFalse(mediaOnServer().contains(own));
    }

    @Test
    public void longPressOnOthersPhotoReportsIt() throws Exception {
        FullImageActivity activity = openPhoto(1);
        MediaModel bobs = activity.getListItemElement(1);

        photo(activity, 1).performLongClick();
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report instanceof ReportDialog);
        report.findViewById(R.id.okButton).performClick();
        // An empty description only shows a toast, and no report service is started.
        assertEquals("Please enter a description", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedService());

        ((EditText) report.findViewById(R.id.descriptionEditText)).setText("Not taken here");
        report.findViewById(R.id.okButton).performClick();
        assertFalse(report.isShowing());
        Intent intent = runStartedService(ReportMediaIntentService.class);
        // The request is serialized with Gson, so its fields can be checked in the JSON text
        // without using its accessors.
        String sent = new Gson().toJson(intent.getSerializableExtra(ReportMediaIntentService.REPORT_MEDIA_REQUEST_PARAM));
        assertTrue(sent, sent.contains("\"rowKey\":\"" + bobs.getRowKey() + "\"") && sent.contains("Not taken here"));
        // A report leaves the photo where it is.
        assertEquals(5, mediaOnServer().size());
        assertTrue(mediaOnServer().contains(bobs));
    }

    private static List<MediaModel> mediaOnServer() throws Exception {
        // Queries the test server directly rather than the app's list, so the result shows what
        // the server itself holds after the service has run.
        return ServerDAO.getMedia("1", "", 20, "1");
    }
}
