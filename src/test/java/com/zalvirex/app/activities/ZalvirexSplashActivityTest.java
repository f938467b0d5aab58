/*
 * Checks the splash screen's version check and its hand-off to the main screen. Each launch waits
 * until the check is recorded in preferences, then the outcome is judged by the dialog showing and
 * by what the get-started button starts. startServer changes the server's versions: one setting
 * gives a warning that can be dismissed, another a block whose button exits. A logged-in user
 * skips straight to the main screen, and invite links in a VIEW intent become the group id,
 * private flag or hash extras the main screen reads.
 */
package com.zalvirex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;
import com.zalvirex.app.dialogs.VersionDialog;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ZalvirexSplashActivityTest extends AppTestBase {

    private ZalvirexSplashActivity launch(Intent intent) {
        ZalvirexSplashActivity splash = Robolectric.buildActivity(ZalvirexSplashActivity.class, intent).setup().get();
        // Polls the stored flag, so any dialog the check produces is in place before the test
        // looks.
        waitFor(() -> ZalvirexPreferenceUtils.getVersionChecked(splash));
        return splash;
    }

    private Intent getStarted(ZalvirexSplashActivity splash) {
        splash.findViewById(R.id.getStartedButton).performClick();
        // Null if the click started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void serverAllowsThenGetStartedOpensMain() {
        ZalvirexSplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        // With the versions this test starts with, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        Intent next = getStarted(splash);
        assertEquals(ZalvirexMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void warningCancelContinuesBlockExitAndLoggedInSkips() throws Exception {
        // With these server versions the splash warns rather than blocks.
        startServer("2.0", "0.5");
        ZalvirexSplashActivity warned = launch(new Intent(Intent.ACTION_MAIN));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof VersionDialog);
        String text = ((TextView) warning.findViewById(R.id.textTextView)).getText().toString();
        // The full text is the failure message; only its start is fixed by the resource, so more
        // text may follow.
        assertTrue(text, text.startsWith(warned.getString(R.string.warningVersionMessage)));
        // No store app here: upgrading leaves the dialog up instead of crashing.
        shadowOf(warned.getApplication()).checkActivities(true);
        warning.findViewById(R.id.okButton).performClick();
        assertTrue(warning.isShowing());
        // Cancel dismisses the warning and keeps the splash open, so get started still leads to
        // the main screen.
        warning.findViewById(R.id.cancelButton).performClick();
        assertFalse(warning.isShowing());
        assertFalse(warned.isFinishing());
        assertEquals(ZalvirexMainActivity.class.getName(), getStarted(warned).getComponent().getClassName());

        // These versions block instead: the cancel button reads exit, and pressing it finishes the
        // splash without starting anything.
        startServer("3.0", "2.0");
        ZalvirexSplashActivity blocked = launch(new Intent(Intent.ACTION_MAIN));
        Dialog block = ShadowDialog.getLatestDialog();
        TextView exit = (TextView) block.findViewById(R.id.cancelButton);
        assertEquals(blocked.getString(R.string.exit), exit.getText().toString());
        exit.performClick();
        assertTrue(blocked.isFinishing());
        assertNull(shadowOf(blocked).getNextStartedActivity());

        loginAs(2, "Bob", "bob@example.com");
        // Built without launch, so there is no wait on the version flag; building alone must start
        // the main screen and finish the splash.
        ZalvirexSplashActivity skipped = Robolectric.buildActivity(ZalvirexSplashActivity.class).setup().get();
        Intent next = shadowOf(skipped).getNextStartedActivity();
        assertEquals(ZalvirexMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void inviteLinksGiveMainTheGroupOrHash() {
        // An id followed by private gives the numeric id and a false public flag, with no hash.
        Intent byId = getStarted(launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.photoshare.example/invite/2/private"))));
        assertEquals(2, byId.getIntExtra("INVITE_TO_GROUP_PARAM", -1));
        assertFalse(byId.getBooleanExtra("INVITE_TO_GROUP_IS_PUBLIC_PARAM", true));
        assertFalse(byId.hasExtra("INVITE_TO_GROUP_HASH_PARAM"));

        // A single segment that is not a number is passed on as a hash.
        Intent byHash = getStarted(launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.photoshare.example/invite/museum-club"))));
        assertEquals("museum-club", byHash.getStringExtra("INVITE_TO_GROUP_HASH_PARAM"));
        assertFalse(byHash.hasExtra("INVITE_TO_GROUP_PARAM"));

        // A hash followed by private has no numeric id, so the main screen opens with no group id
        // extra.
        Intent noGroupId = getStarted(launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.photoshare.example/invite/museum-club/private"))));
        assertEquals(ZalvirexMainActivity.class.getName(), noGroupId.getComponent().getClassName());
        assertFalse(noGroupId.hasExtra("INVITE_TO_GROUP_PARAM"));
    }
}
