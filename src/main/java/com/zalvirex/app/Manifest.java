package com.zalvirex.app;

public final class Manifest {

    public final static class permission {
        /**
         * Full permission name, prefixed with the app package com.zalvirex.app.
         */
        public final static String MAPS_RECEIVE = "com.zalvirex.app.permission.MAPS_RECEIVE";
    }
}
