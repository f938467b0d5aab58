package com.zalvirex.app.enums;

public enum VersionPermission {
    /**
     * The ids are set explicitly rather than taken from ordinal(), so reordering the constants
     * does not change what an id maps to.
     */
    ALLOW(0), WARNING(1), BLOCK(2);
    
    // the id Permission
    private int id;
    
    /**
     * Instantiates a new VersionPermission object.
     *
     * @param id the id permission
     */
    VersionPermission(int id) {
        this.id = id;
    }
    
    /**
     * Gets the id Permission.
     *
     * @return the id permission
     */
    public int getId() {
        return id;
    }
    
    /**
     * Gets the permission by id.
     *
     * @param idSearch the id Search
     * @return the permission with that id, or ALLOW if none matches
     */
    public static VersionPermission getPermissionById(int idSearch) {
        for (VersionPermission perm : VersionPermission.values()) {
            if (perm.getId() == idSearch) {
                return perm;
            }
        }
        // Any id that is not listed, e.g. 3 or -1, falls back to ALLOW, the least restrictive
        // value.
        return VersionPermission.ALLOW;
    }
}
