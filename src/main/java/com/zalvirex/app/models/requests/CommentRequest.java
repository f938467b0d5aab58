package com.zalvirex.app.models.requests;

import java.io.Serializable;

/**
 * A new comment on the media item rowKey of a group. Serializable so it travels as an intent
 * extra; Gson sends its fields as the JSON body.
 */
public class CommentRequest implements Serializable {
    private String groupId;
    private String rowKey;
    private String userName;
    private String userId;
    private String comment;

    public CommentRequest(String groupId, String rowKey, String userName, String userId, String comment) {
        this.groupId = groupId;
        this.rowKey = rowKey;
        this.userName = userName;
        this.userId = userId;
        this.comment = comment;
    }
}
