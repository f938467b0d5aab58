package com.zalvirex.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the login answer lists it.
 */
public class UserModel {

    @SerializedName("UserID")
    private int userId;

    public int getUserId() {
        return userId;
    }
}
