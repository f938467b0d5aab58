/*
 * Posts a comment off the caller's thread. sendComment puts the CommentRequest into an Intent
 * extra and starts this service. IntentService runs onHandleIntent for each queued intent on its
 * worker thread, and it reads the request back and sends it with ServerDAO.sendComment.
 */
package com.zalvirex.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.requests.CommentRequest;

import java.io.IOException;

public class SendCommentIntentService extends IntentService {

    public static final String COMMENT_REQUEST_PARAM = "COMMENT_REQUEST";

    public SendCommentIntentService() {
        super("SendCommentIntentService");
    }

    public static void sendComment(Context context, CommentRequest commentRequest) {
        Intent intent = new Intent(context, SendCommentIntentService.class);
        intent.putExtra(COMMENT_REQUEST_PARAM, commentRequest);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CommentRequest commentRequest = (CommentRequest) intent.getSerializableExtra(COMMENT_REQUEST_PARAM);
        try {
            // An IOException is logged and the comment is dropped, with no retry and no result for
            // the caller.
            ServerDAO.sendComment(commentRequest);
        } catch (IOException e) {
            Log.e(SendCommentIntentService.class.getSimpleName(), "sendLike error", e);
        }
    }
}
