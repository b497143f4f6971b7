/*
 * Carries the login answer: the token issued to the admin and the user name it belongs to.
 */
package com.eltavel.zuul.dao;

public class LoginResVo {

    private String token;

    private String userName;

    public String getToken() {
        return this.token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }
}
