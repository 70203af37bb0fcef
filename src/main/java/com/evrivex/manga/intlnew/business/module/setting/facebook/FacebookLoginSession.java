/*
 * Holds a login behavior and, on construction, loads the UserInfo saved for the given user id
 * through FacebookUserInfoStore; only the behavior is exposed.
 */
package com.evrivex.manga.intlnew.business.module.setting.facebook;

import com.facebook.login.LoginBehavior;

public class FacebookLoginSession {

    private final FacebookUserInfoStore store;
    private LoginBehavior loginBehavior;
    private UserInfo userInfo;

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public FacebookLoginSession(int userId, LoginBehavior behavior){
        loginBehavior = behavior;
        store = new FacebookUserInfoStore(userId);
        // Null when nothing is stored for this user id.
        userInfo = store.loadUserInfo();
    }
}
