package com.zalvirex.app.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionPermissionTest {

    @Test
    public void serverIdsMapToPermissionsUnknownAllows() {
        assertEquals(VersionPermission.ALLOW, VersionPermission.getPermissionById(0));
        assertEquals(VersionPermission.WARNING, VersionPermission.getPermissionById(1));
        assertEquals(VersionPermission.BLOCK, VersionPermission.getPermissionById(2));
        assertEquals(VersionPermission.ALLOW, VersionPermission.getPermissionById(3));
    }
}
