// Stand-in for the Facebook SDK 3.x FacebookDialog: the share and message dialogs live in the
// Facebook and Messenger apps, so they can present only when those apps are installed (they are
// not on this host). The builders keep nothing: there is no app to hand the content to.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.Collection;

public class FacebookDialog {

    private static final String FACEBOOK_APP = "com.facebook.katana";
    private static final String MESSENGER_APP = "com.facebook.orca";

    public enum MessageDialogFeature { PHOTOS }

    public enum ShareDialogFeature { SHARE_DIALOG }

    public static boolean canPresentMessageDialog(Context context,
                                                  MessageDialogFeature... features) {
        return isInstalled(context, MESSENGER_APP);
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return isInstalled(context, FACEBOOK_APP);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Reached only when canPresent* said yes, which needs the Facebook app; nothing to show here.
    public PendingCall present() {
        return new PendingCall();
    }

    public static class PendingCall {
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    // Common part of the builders; B is the concrete builder for chaining.
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        private final Activity activity;
        private final String appPackage;

        Builder(Activity activity, String appPackage) {
            this.activity = activity;
            this.appPackage = appPackage;
        }

        public boolean canPresent() {
            return isInstalled(activity, appPackage);
        }

        public B setApplicationName(String applicationName) {
            return (B) this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }

    // A link post: name, link, picture and texts.
    @SuppressWarnings("unchecked")
    public abstract static class LinkBuilder<B extends LinkBuilder<B>> extends Builder<B> {
        LinkBuilder(Activity activity, String appPackage) {
            super(activity, appPackage);
        }

        public B setName(String name) {
            return (B) this;
        }

        public B setLink(String link) {
            return (B) this;
        }

        public B setPicture(String picture) {
            return (B) this;
        }

        public B setDescription(String description) {
            return (B) this;
        }

        public B setCaption(String caption) {
            return (B) this;
        }
    }

    public static class ShareDialogBuilder extends LinkBuilder<ShareDialogBuilder> {
        public ShareDialogBuilder(Activity activity) {
            super(activity, FACEBOOK_APP);
        }
    }

    public static class MessageDialogBuilder extends LinkBuilder<MessageDialogBuilder> {
        public MessageDialogBuilder(Activity activity) {
            super(activity, MESSENGER_APP);
        }
    }

    public static class PhotoMessageDialogBuilder extends Builder<PhotoMessageDialogBuilder> {
        public PhotoMessageDialogBuilder(Activity activity) {
            super(activity, MESSENGER_APP);
        }

        public PhotoMessageDialogBuilder addPhotoFiles(Collection<File> photos) {
            return this;
        }
    }
}
