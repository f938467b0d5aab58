package com.zalvirex.app.models.response;

/**
 * The part every server answer has: whether the call succeeded and a message to show.
 */
public class ServerResponse {

    private boolean success;
    private String message;

    public ServerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
