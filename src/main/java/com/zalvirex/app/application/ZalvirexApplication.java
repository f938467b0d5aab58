package com.zalvirex.app.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalvirex.app.utils.DataStorage;
import com.zalvirex.app.utils.DateUtils;
import com.zalvirex.app.utils.FontUtil;

/**
 * The application: holds the shared DataStorage and analytics Tracker, and sets up fonts,
 * system date formats and the image loader at start.
 */
public class ZalvirexApplication extends Application {

    /** Google Analytics tracking id. */
    private static final String GA_TRACKING_ID = "UA-00000000-1";

    private final DataStorage dataStorage = new DataStorage();

    private Tracker gaTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FontUtil.getInstance().init(this);
        DateUtils.initSystemTimeFormat(this);
        // Disk caching is required: the share and save actions read the cached image file.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayOptions)
                .build());
        gaTracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
    }

    public DataStorage getDataStorage() {
        return dataStorage;
    }

    public Tracker getGaTracker() {
        return gaTracker;
    }
}
