// Stand-in for the Facebook SDK's LoginManager (obfuscated members). Facebook sign-in is not
// available here: every login attempt says so in a toast and ends in the callback's error path
// (the app's own e-mail account is the way in).
package com.facebook.login;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private LoginBehavior loginBehavior = LoginBehavior.SSO_WITH_FALLBACK;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored here. The SDK registers the callback with that manager.
        this.callback = callback;
    }

    /** Logs in with read permissions: answers that Facebook sign-in is not available. */
    public void a(Activity activity, Collection<String> permissions) {
        Toast.makeText(activity, "Facebook sign-in is not available here.", Toast.LENGTH_LONG).show();
        if (callback != null) {
            callback.onError(new FacebookException("Facebook sign-in is not available"));
        }
    }
}
