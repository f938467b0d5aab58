/*
 * Gson fills both fields from the JSON keys GroupId and Private. Missing keys leave 0 and false,
 * and there are no setters.
 */
package com.zalvirex.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * The group an invite hash points to.
 */
public class InviteModel {

    @SerializedName("GroupId")
    private int groupId;
    @SerializedName("Private")
    private boolean isPrivate;

    public int getGroupId() {
        return groupId;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
