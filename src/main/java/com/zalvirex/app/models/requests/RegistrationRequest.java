package com.zalvirex.app.models.requests;

import java.io.Serializable;

/**
 * A new account: e-mail with a password or a Facebook id, the user's position and nickname.
 * Serializable so it travels between the registration screens as an intent extra.
 */
public class RegistrationRequest implements Serializable {
    private String email;
    private String password;
    private double latitude;
    private double longitude;
    private String nickName;
    private String facebookId;

    public RegistrationRequest(String email, String password, double latitude, double longitude,
                               String nickName, String facebookId) {
        this.email = email;
        this.password = password;
        this.latitude = latitude;
        this.longitude = longitude;
        this.nickName = nickName;
        this.facebookId = facebookId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
