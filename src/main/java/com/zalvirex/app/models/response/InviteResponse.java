/*
 * Extends ServerResponse with one string field, which Gson reads and writes under the JSON key
 * result.
 */
package com.zalvirex.app.models.response;

import com.google.gson.annotations.SerializedName;

public class InviteResponse extends ServerResponse {


    /**
     * Renaming the Java field does not change the JSON key; only this annotation sets it.
     */
    @SerializedName("result")
    private String invitationString;

    /**
     * invitationString stays null.
     */
    public InviteResponse(boolean success, String message) {
        super(success, message);
    }

    public InviteResponse(boolean success, String message, String invitationString) {
        super(success, message);
        this.invitationString = invitationString;
    }

    public String getInvitationString() {
        return invitationString;
    }

    public void setInvitationString(String invitationString) {
        this.invitationString = invitationString;
    }
}
