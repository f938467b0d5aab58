package com.zalvirex.app.models.requests;

import java.io.Serializable;

/**
 * A user's request to join a group, with the answer to a private group's question.
 */
public class JoinGroupRequest implements Serializable {
    private String answer;
    private String groupId;
    private String userId;

    public JoinGroupRequest(String answer, String groupId, String userId) {
        this.answer = answer;
        this.groupId = groupId;
        this.userId = userId;
    }
}
