package com.zalvirex.app.utils;

/**
 * The app's AsyncTask: the platform one (execute, executeOnExecutor, SERIAL_EXECUTOR, cancel).
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
