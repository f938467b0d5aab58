/*
 * Drives the app in Robolectric through an optional login, the splash screen and the main screen,
 * and prints each screen's visible texts and any showing dialog to standard output. A GPS location
 * is set first, then each step's activity is built and waited on. The main activity is built from
 * the intent the splash started, so it only runs when the splash started one. Every wait goes
 * through AppTestBase.waitFor, which idles the main looper and fails after ten seconds.
 */
package com.zalvirex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvirex.app.activities.LoginActivity;
import com.zalvirex.app.activities.ZalvirexMainActivity;
import com.zalvirex.app.activities.ZalvirexSplashActivity;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host against a running server stand-in (README): not part of the test
 * suite. -Dzalvirex.server.url points at the stand-in, -Dapp.login=EMAIL:PASSWORD logs in first
 * through the login screen, -Dapp.link=URL opens the splash with an invite link. The device stands
 * at the seed's place in Berlin.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() {
        // The shadow location manager reports this point as the last known GPS fix, so a location
        // lookup by the app finds it rather than nothing.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5200);
        here.setLongitude(13.4050);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        String login = System.getProperty("app.login");
        if (login != null) {
            LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) loginActivity.findViewById(R.id.email_edit_text)).setText(login.split(":")[0]);
            ((EditText) loginActivity.findViewById(R.id.password_edit_text)).setText(login.split(":")[1]);
            loginActivity.findViewById(R.id.welcome_button).performClick();
            // Login is over when the activity finishes or when a dialog other than the progress
            // dialog appears; the progress dialog alone shows that the request is still running.
            AppTestBase.waitFor(() -> loginActivity.isFinishing()
                    || ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            print("Login", loginActivity);
        }

        // Without a link the splash starts as from the launcher; with one it gets an ACTION_VIEW
        // intent carrying the parsed URI, as when a link opens the app.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("app.link");
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        ZalvirexSplashActivity splash = Robolectric.buildActivity(ZalvirexSplashActivity.class, intent).setup().get();
        // The splash is done once the version-checked flag is stored in preferences, or once it
        // finishes by itself.
        AppTestBase.waitFor(() -> ZalvirexPreferenceUtils.getVersionChecked(splash) || splash.isFinishing());
        print("Splash", splash);
        // Only a splash that is still open gets its start button tapped; either way, the activity
        // it started is read below.
        if (!splash.isFinishing()) {
            splash.findViewById(R.id.getStartedButton).performClick();
        }

        // This is the intent the splash started, or null if it started none, in which case no main
        // screen is built or printed.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            ZalvirexMainActivity main = Robolectric.buildActivity(ZalvirexMainActivity.class, next).setup().get();
            // An invite ends in a dialog (sign-in, answer or message), a hash one once the server answers.
            boolean invite = next.hasExtra("INVITE_TO_GROUP_PARAM") || next.hasExtra("INVITE_TO_GROUP_HASH_PARAM");
            // The list is ready once its adapter is set or the empty-groups text is shown.
            AppTestBase.waitFor(() -> (((android.widget.ListView) main.findViewById(R.id.groupsListView)).getAdapter() != null
                    || main.findViewById(R.id.emptyGroupsTextView).getVisibility() == View.VISIBLE)
                    && (!invite || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                            && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
            print("Main screen", main);
        }
    }

    /**
     * The latest dialog is dismissed after printing, so a later print call sees it as not showing
     * and does not print it again.
     */
    private static void print(String screen, Activity activity) {
        System.out.println("== " + screen);
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
            dialog.dismiss();
        }
    }

    /**
     * The walk is depth-first. A view that is INVISIBLE or GONE hides its whole subtree. TextViews
     * with empty text are skipped. Buttons and EditTexts are TextViews, so their texts are printed
     * too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
