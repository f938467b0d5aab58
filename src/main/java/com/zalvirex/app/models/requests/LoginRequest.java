package com.zalvirex.app.models.requests;

import java.io.Serializable;

/**
 * Logs in by e-mail with either a password or a Facebook id (the other one empty).
 */
public class LoginRequest implements Serializable {
    private String email;
    private String facebookId;
    private String password;

    public LoginRequest(String email, String facebookId, String password) {
        this.email = email;
        this.facebookId = facebookId;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }
}
