// Stand-in for the Facebook SDK 3.x SessionState: the states the app's session code meets.
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED_LOGIN_FAILED
}
