/*
 * Checks the About and Contact screens as opened through the main screen's buttons, and the
 * uncaught-exception handler in place after an activity starts. Each screen is built from the
 * intent the button actually started. The crash test puts a recording handler under the app's
 * handler and feeds it an exception. It then checks the mail intent sent to support and that the
 * crash still reached the handler underneath.
 */
package com.zalvirex.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalvirex.app.AppTestBase;
import com.zalvirex.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class AboutContactTest extends AppTestBase {

    /** The intent the main screen's button starts. */
    private Intent fromMainButton(int buttonId) {
        // A fresh main activity is built for each call, and the click's started intent is read
        // from its shadow. Building the target from that intent gives it the same action and
        // extras the app would pass.
        ZalvirexMainActivity main = Robolectric.buildActivity(ZalvirexMainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAndContactShowsSupportAddress() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                fromMainButton(R.id.aboutButton)).setup().get();
        assertEquals("Version 1.0", text(about, R.id.versionTextView));

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                fromMainButton(R.id.contactUsButton)).setup().get();
        assertEquals("support@photoshare.example", text(contact, R.id.emailTextView));
    }

    @Test
    public void crashMailsSupportThenHandsOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler is set before the activity starts, so whatever handler the start
        // installs receives it as the previous one, and handedOn then shows whether the crash was
        // passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            Robolectric.buildActivity(AboutActivity.class).setup();
            RuntimeException crash = new IllegalStateException("boom");
            // The handler is called directly on the test thread, so no thread dies and the test
            // goes on to check its effects.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            Intent mail = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[] {"support@photoshare.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Error: com.zalvirex.app (1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            String body = mail.getStringExtra(Intent.EXTRA_TEXT);
            // The body opens with the exception's toString, and it has to include this test's own
            // stack frame, which shows that the full stack trace is written into the mail.
            assertTrue(body, body.startsWith("java.lang.IllegalStateException: boom")
                    && body.contains("at com.zalvirex.app.activities.AboutContactTest.crashMailsSupportThenHandsOn"));
            assertEquals(List.of(crash), handedOn);
        } finally {
            // Restoring the handler keeps the app's mailing handler away from later tests in the
            // same JVM.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
