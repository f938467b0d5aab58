package com.zalvirex.app.communication;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.zalvirex.app.models.CommentModel;
import com.zalvirex.app.models.LikeModel;
import com.zalvirex.app.models.MediaModel;
import com.zalvirex.app.models.VersionModel;
import com.zalvirex.app.models.requests.CommentRequest;
import com.zalvirex.app.models.requests.CreateNewGroupRequest;
import com.zalvirex.app.models.requests.DeleteMediaRequest;
import com.zalvirex.app.models.requests.GetLikeAndCommentsRequest;
import com.zalvirex.app.models.requests.JoinGroupRequest;
import com.zalvirex.app.models.requests.LikeRequest;
import com.zalvirex.app.models.requests.LoginRequest;
import com.zalvirex.app.models.requests.RegistrationRequest;
import com.zalvirex.app.models.response.CreateNewGroupResponse;
import com.zalvirex.app.models.response.CreateNewGroupServerResponse;
import com.zalvirex.app.models.response.GetInviteResponse;
import com.zalvirex.app.models.response.JoinGroupResponse;
import com.zalvirex.app.models.response.LoginResponse;
import com.zalvirex.app.models.response.ServerResponse;
import com.zalvirex.app.utils.GsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The web service's methods. Each request goes out as the JSON of its request object; each answer
 * is {"response": {"success", "message", "result"}} and is read back into the response models.
 */
public class ServerDAO {

    private static final String TAG = ServerDAO.class.getSimpleName();
    private static final String SERVICE_URL = "https://api.example/RestServiceImpl.svc/";

    /** The permission the server gives this app version, or null when it gives none. */
    public static VersionModel checkVersion(String version) throws IOException {
        return read(call("CheckVersion", Collections.singletonMap("version", version)).opt("result"), VersionModel.class);
    }

    public static LoginResponse userLogin(LoginRequest request) throws IOException {
        return read(call("UserLogin", request), LoginResponse.class);
    }

    /** The user's nickname, or null when the server knows no such user. */
    public static String getUserNickName(String userId) throws IOException {
        return call("GetUserNickName", Collections.singletonMap("userId", userId)).optString("result", null);
    }

    /** The inner response object (success, message, result: [{UserID}]), or null on failure. */
    public static JSONObject userRegistration(RegistrationRequest request) {
        try {
            return call("UserRegistration", request);
        } catch (IOException e) {
            Log.e(TAG, "userRegistration error", e);
            return null;
        }
    }

    public static CreateNewGroupResponse createNewGroup(CreateNewGroupRequest request) throws IOException {
        return new CreateNewGroupResponse(read(call("CreateGroup", request), CreateNewGroupServerResponse.class));
    }

    public static JoinGroupResponse joinGroup(JoinGroupRequest request) throws IOException {
        return new JoinGroupResponse(read(call("JoinGroup", request), ServerResponse.class));
    }

    /** Up to count media of the group after lastRowKey (empty: from the newest), newest first. */
    public static ArrayList<MediaModel> getMedia(String groupId, String lastRowKey, int count, String userId) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("groupId", groupId);
        request.put("lastRowKey", lastRowKey);
        request.put("count", count);
        request.put("userId", userId);
        return read(call("GetMedia", request).opt("result"), new TypeToken<ArrayList<MediaModel>>() {}.getType());
    }

    public static List<CommentModel> getComments(GetLikeAndCommentsRequest request) throws IOException {
        return read(call("GetComments", request).opt("result"), new TypeToken<ArrayList<CommentModel>>() {}.getType());
    }

    public static ArrayList<LikeModel> getLikes(GetLikeAndCommentsRequest request) throws IOException {
        return read(call("GetLikes", request).opt("result"), new TypeToken<ArrayList<LikeModel>>() {}.getType());
    }

    public static void sendComment(CommentRequest request) throws IOException {
        call("SendComment", request);
    }

    public static void sendLike(LikeRequest request) throws IOException {
        call("SendLike", request);
    }

    public static void deleteMedia(DeleteMediaRequest request) throws IOException {
        call("DeleteMedia", request);
    }

    public static void deleteComment(DeleteMediaRequest request) throws IOException {
        call("DeleteComment", request);
    }

    /** The group an invite hash points to: result holds one InviteModel when the hash is known. */
    public static GetInviteResponse getInvite(String hash) throws IOException {
        return read(call("GetInvite", Collections.singletonMap("hash", hash)), GetInviteResponse.class);
    }

    /**
     * Posts the request's JSON to the method and returns the answer's inner response object.
     */
    private static JSONObject call(String method, Object request) throws IOException {
        try {
            JSONObject answer = ZalvirexServerCommu.callJson(SERVICE_URL + method,
                    new JSONObject(GsonParser.getInstance().toJson(request)));
            return answer.getJSONObject("response");
        } catch (JSONException e) {
            throw new IOException("Bad JSON for " + method, e);
        }
    }

    /** Reads JSON (an org.json value, or null) into the given type; null stays null. */
    private static <T> T read(Object json, Type type) {
        return GsonParser.getInstance().fromJson(String.valueOf(json), type);
    }
}
