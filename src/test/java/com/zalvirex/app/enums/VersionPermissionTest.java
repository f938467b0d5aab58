package com.zalvirex.app.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionPermissionTest {

    // Ids 0 to 2 come from the server in the splash test.
    @Test
    public void unknownIdAllows() {
        assertEquals(VersionPermission.ALLOW, VersionPermission.getPermissionById(3));
    }
}
