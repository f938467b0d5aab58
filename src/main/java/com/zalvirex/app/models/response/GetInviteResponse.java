/*
 * Extends ServerResponse's success flag and message with a list of InviteModel; the single
 * constructor takes all three, and the list reference is stored as passed, without copying.
 */
package com.zalvirex.app.models.response;

import com.zalvirex.app.models.InviteModel;

import java.util.List;

public class GetInviteResponse extends ServerResponse {

    private List<InviteModel> result;

    public GetInviteResponse(boolean success, String message, List<InviteModel> result) {
        super(success, message);
        this.result = result;
    }

    public List<InviteModel> getResult() {
        return result;
    }

    public void setResult(List<InviteModel> result) {
        this.result = result;
    }
}
