// Stand-in for the Facebook SDK 3.x WebDialog (feed dialog): a plain dialog showing the post's
// name and caption; Share answers with a new post id, Cancel (or back) as cancelled.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {

    private final Context context;
    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
        this.context = context;
        this.params = params;
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(params.getString("name"))
                .setMessage(params.getString("caption"))
                .setPositiveButton("Share", (dialog, which) -> {
                    Bundle values = new Bundle();
                    // This stub answers with a random id, not the id of a post that was made.
                    values.putString("post_id", UUID.randomUUID().toString());
                    listener.onComplete(values, null);
                })
                .setNegativeButton("Cancel", (dialog, which) -> cancelled())
                .setOnCancelListener(dialog -> cancelled())
                .show();
    }

    private void cancelled() {
        listener.onComplete(null, new FacebookOperationCanceledException());
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * This stub ignores the session, while the SDK's feed dialog takes its access token from
         * it.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }
}
