/*
 * Contract for three sign-in routes: register, login or Facebook.
 */
package com.zalvirex.app.interfaces;

public interface SignInInterface
{
    void registerUser();

    void loginUser();

    void loginOrRegisterWithFacebook();
}
