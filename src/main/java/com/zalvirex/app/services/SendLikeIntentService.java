/*
 * Sends a like off the caller's thread. sendLike stores the LikeRequest as an Intent extra and
 * starts this service. IntentService handles the queued intents one at a time on its worker
 * thread, and onHandleIntent passes each request to ServerDAO.sendLike.
 */
package com.zalvirex.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalvirex.app.communication.ServerDAO;
import com.zalvirex.app.models.requests.LikeRequest;

import java.io.IOException;

public class SendLikeIntentService extends IntentService {

    public static final String LIKE_REQUEST_PARAM = "LIKE_REQUEST";

    public SendLikeIntentService() {
        super("SendLikeIntentService");
    }

    public static void sendLike(Context context, LikeRequest likeRequest) {
        Intent intent = new Intent(context, SendLikeIntentService.class);
        intent.putExtra(LIKE_REQUEST_PARAM, likeRequest);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LikeRequest likeRequest = (LikeRequest) intent.getSerializableExtra(LIKE_REQUEST_PARAM);
        try {
            // A failed request is logged and dropped, with no retry and no result sent back.
            ServerDAO.sendLike(likeRequest);
        } catch (IOException e) {
            Log.e(SendLikeIntentService.class.getSimpleName(), "sendLike error", e);
        }
    }
}
