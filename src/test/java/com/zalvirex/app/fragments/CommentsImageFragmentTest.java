/*
 * Exercises a photo's comments page, reached from the full-image screen: its likes header and
 * comment rows, unliking with the star, sending and deleting comments, reporting another user's
 * comment, and showing the right photo after recreation or a list change. Each server action is
 * finished by runStartedService for the matching IntentService, then checked on screen and by
 * reading group 1's likes and comments back from ServerDAO. The page is found by the ViewPager
 * fragment tag for position 1, and its ListView counts the likes header as its first row. A last
 * test checks the ranges of convertDateToComment.
 */
package com.zalvirex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvirex.app.PhotoTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.activities.CommentsImageActivity;
import com.zalvirex.app.activities.FullImageActivity;
import com.zalvirex.app.application.ZalvirexApplication;
import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.dialogs.ReportCommentDialog;
import com.zalvirex.app.models.CommentModel;
import com.zalvirex.app.models.LikeModel;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.models.requests.GetLikeAndCommentsRequest;
import com.zalvirex.app.services.ReportCommentIntentService;
import com.zalvirex.app.services.SendCommentIntentService;
import com.zalvirex.app.services.SendLikeIntentService;
import com.zalvirex.app.utils.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsImageFragmentTest extends PhotoTestBase {

    /**
     * Set by openComments; its row key is used for every server query.
     */
    private MediaModel photo;
    /**
     * The controller is kept so a test can recreate the activity.
     */
    private ActivityController<CommentsImageActivity> comments;

    /** The comments of Bob's photo 1 (liked by Bob and Alice, 2 comments), from its full-screen view. */
    private View openComments() {
        FullImageActivity full = openPhoto(1);
        // Keeps the list item itself, so later checks see changes the page makes to it, such as
        // its last comment.
        photo = full.getListItemElement(1);
        // Tapping the bottom bar starts the comments screen, and that intent builds the activity
        // under test.
        full.findViewById(R.id.bottomLayoutView).performClick();
        Intent intent = shadowOf(full).getNextStartedActivity();
        comments = Robolectric.buildActivity(CommentsImageActivity.class, intent).setup();
        assertEquals("Bob", ((TextView) comments.get().findViewById(R.id.userNameTopView)).getText().toString());
        return shownPage();
    }

    /** The comments screen's page 1, once its likes and comments are shown. */
    private View shownPage() {
        // FragmentPagerAdapter tags each page as android:switcher, the pager's view id and the
        // position, so this finds the page at position 1.
        View page = comments.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.photoViewPager + ":1").getView();
        ListView list = page.findViewById(R.id.commentsList);
        // A count of 3 is the likes header plus the two comments the photo starts with.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
        return page;
    }

    /** The comment rows as shown (the list's first row is the likes header). */
    private static List<View> rows(View page) {
        ListView list = page.findViewById(R.id.commentsList);
        List<View> rows = new ArrayList<>();
        // Starts after the header rows, so index 0 is the first comment.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    private List<LikeModel> likesOnServer() throws Exception {
        // Reads up to 100 likes of the photo in group 1 straight from ServerDAO.
        return ServerDAO.getLikes(new GetLikeAndCommentsRequest("1", photo.getRowKey(), "", 100));
    }

    private List<CommentModel> commentModelsOnServer() throws Exception {
        return ServerDAO.getComments(new GetLikeAndCommentsRequest("1", photo.getRowKey(), "", 100));
    }

    private List<String> commentsOnServer() throws Exception {
        List<String> texts = new ArrayList<>();
        for (CommentModel comment : commentModelsOnServer()) {
            // Joins author and text, so whole lists compare in one assertion.
            texts.add(comment.getUserName() + ": " + comment.getComment());
        }
        return texts;
    }

    @Test
    public void likesAndCommentsShownStarUnlikesTypedCommentIsSent() throws Exception {
        View page = openComments();
        assertEquals("2", text(page, R.id.countStarTextView));
        assertEquals("Bob, Alice", text(page, R.id.listOfLikeUsers));
        List<View> rows = rows(page);
        assertEquals("Bob Thanks!", text(rows.get(0), R.id.commentText));
        assertEquals("Alice Nice shot, Bob", text(rows.get(1), R.id.commentText));

        // Alice likes it already: the star takes her like back.
        page.findViewById(R.id.likeStarLayout).performClick();
        // The count and names change at once on screen; the server changes only when the started
        // like service is run below.
        assertEquals("1", text(page, R.id.countStarTextView));
        assertEquals("Bob", text(page, R.id.listOfLikeUsers));
        runStartedService(SendLikeIntentService.class);
        assertEquals(1, likesOnServer().size());
        assertEquals("Bob", likesOnServer().get(0).getUserName());

        ((EditText) page.findViewById(R.id.commentEditText)).setText("Lovely light");
        // The send control sits inside the type-comment layout.
        page.findViewById(R.id.typeCommentLayout).findViewById(R.id.commentImageLayout).performClick();
        // The new comment goes to the top of the rows and is also written to the photo model.
        assertEquals("Alice Lovely light", text(rows(page).get(0), R.id.commentText));
        assertEquals("Alice: Lovely light", photo.getUserNameComment() + ": " + photo.getLastComment());
        runStartedService(SendCommentIntentService.class);
        assertEquals("Alice: Lovely light", commentsOnServer().get(0));
        assertEquals(3, commentsOnServer().size());

        // Comments sent on this visit have no row key yet: deleting the older removes that very row.
        ((EditText) page.findViewById(R.id.commentEditText)).setText("Blue hour at the docks");
        page.findViewById(R.id.typeCommentLayout).findViewById(R.id.commentImageLayout).performClick();
        // Row 1 is the first comment sent this visit; confirming the delete must remove that row,
        // not the newer one above it.
        rows(page).get(1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice Blue hour at the docks", text(rows(page).get(0), R.id.commentText));
        assertEquals("Bob Thanks!", text(rows(page).get(1), R.id.commentText));
    }

    @Test
    public void ownCommentIsDeletedOthersIsReported() throws Exception {
        View page = openComments();

        // Row 1 is the current user's own comment, so a long press offers deletion.
        rows(page).get(1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The comment has been deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(page).size());
        // The deletion reaches the server only when ReportCommentIntentService runs.
        runStartedService(ReportCommentIntentService.class);
        assertEquals(List.of("Bob: Thanks!"), commentsOnServer());

        String bobsRowKey = commentModelsOnServer().get(0).getRowKey();
        // Row 0 is another user's comment, so the long press opens a report dialog instead.
        rows(page).get(0).performLongClick();
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report instanceof ReportCommentDialog);
        ((EditText) report.findViewById(R.id.descriptionEditText)).setText("Rude");
        report.findViewById(R.id.okButton).performClick();
        assertFalse(report.isShowing());
        Intent intent = runStartedService(ReportCommentIntentService.class);
        // Serialized with Gson so the check can read the rowKey and description fields by name.
        String sent = new Gson().toJson(intent.getSerializableExtra(ReportCommentIntentService.REPORT_COMMENT_REQUEST_PARAM));
        assertTrue(sent, sent.contains("\"rowKey\":\"" + bobsRowKey + "\"") && sent.contains("\"description\":\"Rude\""));
        // A report leaves the comment where it is.
        assertEquals(List.of("Bob: Thanks!"), commentsOnServer());
    }

    @Test
    public void pageShowsItsPhotosCommentsAfterTurningTheScreenAndWhenAnotherPhotoTakesItsPlace() {
        openComments();
        // Recreation rebuilds the activity and its fragments, so the page is looked up again.
        comments.recreate();
        View page = shownPage();
        assertEquals("Bob Thanks!", text(rows(page).get(0), R.id.commentText));

        // The photo leaves the group's list (as a deletion takes it out): Alice's next one, without
        // likes or comments, is at this page when the list is next updated.
        ((ZalvirexApplication) app()).getDataStorage().getLoadingMediaModelsService().removeElement(photo);
        // The page must pick up the changed list when the activity is told to update it.
        comments.get().updateMediaList();
        // The likes line falls back to the click-to-like prompt once the new photo's empty data is
        // shown.
        waitFor(() -> text(page, R.id.listOfLikeUsers).equals(app().getString(R.string.clickToLike)));
        assertEquals(0, rows(page).size());
    }

    @Test
    public void convertDateToCommentRanges() {
        long day = 86400000L;
        long now = System.currentTimeMillis();
        Date hourAgo = new Date(now - 3600000L);
        assertEquals("", CommentsImageFragment.convertDateToComment(null, app()));
        // An hour ago is shown as a time of day in the system format.
        assertEquals(DateUtils.getSystemTimeFormat().format(hourAgo), CommentsImageFragment.convertDateToComment(hourAgo, app()));
        // Values sit on each side of a boundary: 7 days is 1 week but 8 is 2 weeks, 30 is 4 weeks
        // and 31 is 1 month, 365 is 12 months and 366 is 1 year.
        int[] days = {1, 2, 6, 7, 8, 13, 14, 20, 21, 30, 31, 61, 62, 100, 365, 366, 730, 731, 1000};
        String[] expected = {"1 day ago", "2 days ago", "6 days ago", "1 week ago", "2 weeks ago", "2 weeks ago",
                "3 weeks ago", "3 weeks ago", "4 weeks ago", "4 weeks ago", "1 month ago", "1 month ago",
                "2 months ago", "3 months ago", "12 months ago", "1 year ago", "1 year ago", "2 years ago", "2 years ago"};
        for (int i = 0; i < days.length; i++) {
            // Half a day more, so the whole days are clear of the clock ticking during the test.
            Date date = new Date(now - days[i] * day - day / 2);
            // The failure message names the day count being checked.
            assertEquals(days[i] + " days", expected[i], CommentsImageFragment.convertDateToComment(date, app()));
        }
    }
}
