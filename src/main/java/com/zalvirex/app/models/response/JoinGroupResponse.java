package com.zalvirex.app.models.response;

/**
 * The whole answer to a join request; its response says whether the user joined, and why not.
 */
public class JoinGroupResponse {

    private ServerResponse response;

    public JoinGroupResponse(ServerResponse response) {
        this.response = response;
    }

    public ServerResponse getResponse() {
        return response;
    }
}
