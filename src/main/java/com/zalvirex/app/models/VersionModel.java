package com.zalvirex.app.models;

import com.google.gson.annotations.SerializedName;
import com.zalvirex.app.enums.VersionPermission;

/**
 * The server's verdict on the app version: a permission id as VersionPermission numbers them.
 */
public class VersionModel {

    @SerializedName("PermissionId")
    private int permissionId;

    public VersionPermission getPermission() {
        return VersionPermission.getPermissionById(permissionId);
    }
}
