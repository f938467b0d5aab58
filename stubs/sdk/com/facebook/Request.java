// Stand-in for the Facebook SDK 3.x Request: only /me, answered from the e-mail typed at the
// stand-in login, with an id derived from that e-mail (same e-mail, same id).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.Map;

public class Request {

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    // Answers on the main thread, like the real request's callback.
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String id = String.valueOf(session.email.hashCode() & 0x7fffffffL);
            JSONObject json = new JSONObject(Map.of("id", id, "email", session.email));
            GraphUser user = new GraphUser(json);
            callback.onCompleted(user, new Response(user));
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
