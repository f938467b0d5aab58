package com.zalvirex.app.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * The id of a group just created.
 */
public class CreateGroupResult {

    @SerializedName("GroupId")
    private int groupId;

    public int getGroupId() {
        return groupId;
    }
}
