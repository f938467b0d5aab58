package com.zalvirex.app.models.response;

import com.zalvirex.app.models.UserModel;

import java.util.List;

/**
 * The answer to a login: on success the result lists the logged-in user.
 */
public class LoginResponse extends ServerResponse {

    private List<UserModel> result;

    public LoginResponse(boolean success, String message) {
        super(success, message);
    }

    public List<UserModel> getResult() {
        return result;
    }
}
