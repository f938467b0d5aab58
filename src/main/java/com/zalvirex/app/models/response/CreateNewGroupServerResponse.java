/*
 * Adds a list of CreateGroupResult to the success flag and message kept by ServerResponse.
 */
package com.zalvirex.app.models.response;

import java.util.List;

public class CreateNewGroupServerResponse extends ServerResponse {

    private List<CreateGroupResult> result;

    /**
     * Leaves result null, so getResult can return null even when success is true.
     */
    public CreateNewGroupServerResponse(boolean success, String message) {
        super(success, message);
    }

    public CreateNewGroupServerResponse(boolean success, String message, List<CreateGroupResult> result) {
        super(success, message);
        this.result = result;
    }

    public List<CreateGroupResult> getResult() {
        return result;
    }

    public void setResult(List<CreateGroupResult> result) {
        this.result = result;
    }
}
