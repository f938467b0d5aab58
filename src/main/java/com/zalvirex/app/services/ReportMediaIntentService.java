/*
 * Reports a media item off the caller's thread. reportMedia wraps a DeleteMediaRequest in an
 * Intent and starts this service. IntentService calls onHandleIntent for each queued intent on its
 * worker thread, and it passes the request to ServerDAO.deleteMedia.
 */
package com.zalvirex.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.requests.DeleteMediaRequest;

import java.io.IOException;

public class ReportMediaIntentService extends IntentService {

    public static final String REPORT_MEDIA_REQUEST_PARAM = "REPORT_MEDIA_REQUEST";

    public ReportMediaIntentService() {
        super("ReportMediaIntentService");
    }

    public static void reportMedia(Context context, DeleteMediaRequest deleteMediaRequest) {
        Intent intent = new Intent(context, ReportMediaIntentService.class);
        intent.putExtra(REPORT_MEDIA_REQUEST_PARAM, deleteMediaRequest);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The request comes back as the Serializable extra stored by reportMedia.
        DeleteMediaRequest deleteMediaRequest = (DeleteMediaRequest) intent.getSerializableExtra(REPORT_MEDIA_REQUEST_PARAM);
        try {
            // A failure is only logged and the request is dropped, with no retry and no result
            // sent back.
            ServerDAO.deleteMedia(deleteMediaRequest);
        } catch (IOException e) {
            Log.e(ReportMediaIntentService.class.getSimpleName(), "deleteMedia error", e);
        }
    }
}
