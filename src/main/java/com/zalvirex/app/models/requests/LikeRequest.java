package com.zalvirex.app.models.requests;

import java.io.Serializable;

/**
 * Likes or unlikes (field like) the media item rowKey of a group for one user. Serializable so it
 * travels as an intent extra.
 */
public class LikeRequest implements Serializable {
    private String groupId;
    private String rowKey;
    private String userName;
    private String userId;
    private boolean like;

    private LikeRequest(String groupId, String rowKey, String userName, String userId, boolean like) {
        this.groupId = groupId;
        this.rowKey = rowKey;
        this.userName = userName;
        this.userId = userId;
        this.like = like;
    }

    public static LikeRequest makeLikeRequest(String groupId, String rowKey, String userName, String userId) {
        return new LikeRequest(groupId, rowKey, userName, userId, true);
    }

    public static LikeRequest makeUnlikeRequest(String groupId, String rowKey, String userName, String userId) {
        return new LikeRequest(groupId, rowKey, userName, userId, false);
    }
}
