/*
 * Carries a user's email and token as a litesuits HttpParam; DanmuManager copies both from the
 * cached session into each bullet it sends.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import com.litesuits.http.request.param.HttpParam;

public class LoginParam implements HttpParam {

    private String email;
    private String token;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
