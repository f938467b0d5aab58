package com.zalvirex.app.models.requests;

import java.io.Serializable;

/**
 * Deletes (when the user owns it) or reports the media item or comment rowKey of a group, with
 * the reason and description of a report. Serializable so it travels as an intent extra.
 */
public class DeleteMediaRequest implements Serializable {
    private String rowKey;
    private String groupId;
    private String userName;
    private String userId;
    private String reason;
    private String description;

    public DeleteMediaRequest(String rowKey, String groupId, String userName, String userId,
                              String reason, String description) {
        this.rowKey = rowKey;
        this.groupId = groupId;
        this.userName = userName;
        this.userId = userId;
        this.reason = reason;
        this.description = description;
    }
}
