package com.zalvirex.app.utils;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught exception handler that composes a crash e-mail to support with the stack trace,
 * then hands the exception to the handler that was installed before it.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /** Support address, the one ContactUsActivity shows. */
    private static final String SUPPORT_EMAIL = "support@photoshare.example";

    private final Context context;
    private final String subject;
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * @param context context to start the e-mail from
     * @param subject e-mail subject
     */
    public CrashReporter(Context context, String subject) {
        this.context = context.getApplicationContext();
        this.subject = subject;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Each screen installs a new reporter; skip an earlier one so a crash sends one e-mail.
        previousHandler = handler instanceof CrashReporter ? ((CrashReporter) handler).previousHandler : handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, stackTrace.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
