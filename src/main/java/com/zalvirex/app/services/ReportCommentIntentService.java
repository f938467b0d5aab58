/*
 * Reports a comment off the caller's thread. reportComment packs a DeleteMediaRequest into an
 * Intent and starts this service. IntentService then runs onHandleIntent on its worker thread, one
 * intent at a time, which reads the request back and passes it to ServerDAO.deleteComment.
 */
package com.zalvirex.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.requests.DeleteMediaRequest;

import java.io.IOException;

public class ReportCommentIntentService extends IntentService {

    /**
     * The extra key under which reportComment stores the request and onHandleIntent reads it.
     */
    public static final String REPORT_COMMENT_REQUEST_PARAM = "REPORT_MEDIA_REQUEST";

    public ReportCommentIntentService() {
        super("ReportCommentIntentService");
    }

    public static void reportComment(Context context, DeleteMediaRequest deleteMediaRequest) {
        Intent intent = new Intent(context, ReportCommentIntentService.class);
        intent.putExtra(REPORT_COMMENT_REQUEST_PARAM, deleteMediaRequest);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The request arrives as a Serializable extra under REPORT_COMMENT_REQUEST_PARAM.
        DeleteMediaRequest commentRequest = (DeleteMediaRequest) intent.getSerializableExtra(REPORT_COMMENT_REQUEST_PARAM);
        try {
            // An IOException is only logged: there is no retry and the caller is not told.
            ServerDAO.deleteComment(commentRequest);
        } catch (IOException e) {
            Log.e(ReportCommentIntentService.class.getSimpleName(), "deleteComment error", e);
        }
    }
}
