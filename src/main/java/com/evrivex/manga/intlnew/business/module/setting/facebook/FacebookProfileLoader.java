/*
 * Fetches the signed-in Facebook user's /me data, saves their profile picture and registers them
 * with the app's server. The Graph callback parses the JSON, and applyFacebookUser then starts
 * both the avatar download and the registration. The server's answer comes back through
 * notifyData, and the ProfileCallback hears onRegisterResult on success or onFbUserFetched
 * otherwise. The fields fbAccount, email and userName are filled along the way and read later when
 * reporting errors and saving the avatar.
 */
package com.evrivex.manga.intlnew.business.module.setting.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.FileUtils;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.ResultTO;

import org.json.JSONObject;

import java.io.File;

public class FacebookProfileLoader implements DataCallback {

    public interface ProfileCallback {
        void onFbUserFetched(FacebookUserData userData);

        void onRegisterResult(ResultTO userResult);
    }

    private int avatarHeight = 100;
    private int avatarWidth = 100;
    private Context context;
    private ProfileCallback callback;
    private ImageRequest avatarRequest;
    private String fbAccount;
    private String email;
    private String userName;

    @Override
    public void notifyData(Object value) {
        ResultTO resultTO = (ResultTO) value;
        handleResult(resultTO);
    }

    public FacebookProfileLoader(Context context, ProfileCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * load profile picture in the callback
     */
    public void loadFacebookProfile() {
        AccessToken newToken = AccessToken.getCurrentAccessToken();
        // The value taken from the current token by i() becomes fbAccount, later used as the
        // profile id for the picture and as the account sent on registration.
        fbAccount = newToken.i();
        GraphRequest meRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // A null JSON body is reported as onFbUserFetched(null); otherwise the
                        // JSON text is parsed into a FacebookUser.
                        if (response.b() != null) {
                            JSONObject jsonObject = response.b();
                            String authJson = jsonObject.toString();
                            FacebookUser facebookUser = FacebookUser.parse(authJson);
                            applyFacebookUser(facebookUser);
                        } else {
                            // failed to fetch facebook user
                            callback.onFbUserFetched(null);
                        }
                    }
                });
        meRequest.h();
        Profile.b();
    }

    private void applyFacebookUser(FacebookUser user) {
        // When parsing yields no user, nothing further happens and neither callback is called.
        if (user != null) {

            email = user.getEmail();
            String temp = "";
            String firstName = user.getFirstName();
            firstName = firstName == null ? temp : firstName;
            String lastName = user.getLastName();
            lastName = lastName == null ? temp : lastName;
            // Null parts count as empty, so first "Ann" and last null give "Ann"; only when both
            // are missing or empty does getName take over.
            userName = firstName + lastName;
            if (userName == null || "".equals(userName)) {
                userName = user.getName();
            }
            // Both steps start here: the avatar result arrives through the ImageRequest callback
            // and the registration result through notifyData, independently of each other.
            loadAvatar(fbAccount);
            registerUser(email, fbAccount, userName);
        }
    }

    /** register facebook user **/
    private void registerUser(String email, String fbAccount, String userName) {
        UserInfoEntity user = new UserInfoEntity();
        user.setEmail(email);
        user.setFbAccount(fbAccount);
        user.setUserName(userName);
        UserApi.registerWithFacebook(context, user, this);
    }

    @Override
    public void onRequestFailed(Exception ex) {

    }

    public void handleResult(ResultTO userResult) {
        try {
            // Success goes straight to onRegisterResult; any other non-null result sends its
            // email, user name and general result messages on. Exceptions thrown inside are caught
            // and dropped, so no callback fires then.
            if (userResult != null && userResult.isSuccess()) {
                callback.onRegisterResult(userResult);
            } else {
                reportValidationErrors(userResult.getEmailMsg(), userResult.getUserNameMsg(), userResult.getResult());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Merges the data kept from applyFacebookUser with the server's messages; the third argument
     * becomes the result field.
     */
    private void reportValidationErrors(String emailMsg, String usernameMsg, String fbAccountMsg) {
        FacebookUserData data = new FacebookUserData();
        data.setEmail(email);
        data.setFbAccount(fbAccount);
        data.setUserName(userName);
        data.setEmailMsg(emailMsg);
        data.setUserNameMsg(usernameMsg);
        data.setResult(fbAccountMsg);
        callback.onFbUserFetched(data);
    }

    private void loadAvatar(String fbAccount) {
        Uri uri = ImageRequest.getProfilePictureUri(fbAccount, avatarWidth, avatarHeight);
        ImageRequest imageRequest = new ImageRequest.Builder(context, uri).setAllowCachedRedirects(true).setCallerTag(this).setCallback(new ImageRequest.Callback() {
            @Override
            public void onCompleted(ImageResponse response) {
                onAvatarLoaded(response);
            }
        }).build();
        // A previous request, if any, is passed to ImageDownloader.b before the field is
        // overwritten, so only the newest request is tracked.
        if (avatarRequest != null) {
            ImageDownloader.b(avatarRequest);
        }
        avatarRequest = imageRequest;
        ImageDownloader.a(imageRequest);
    }

    private void onAvatarLoaded(ImageResponse response) {
        // Handled only when response.a() is the very object held in avatarRequest; anything else
        // is ignored.
        if (response.a() == avatarRequest) {
            avatarRequest = null;
            Bitmap avatar = response.c();
            // The bitmap is written only when b() is null and c() returned one; the path is saved
            // under KEY_USER_PROFILE_AVATAR only when saveBitmapToFile returns a path.
            if (response.b() == null && null != avatar) {
                File file = FileUtils.getAvatarFile(context, fbAccount);
                String filePath = ImageLoaderHelper.saveBitmapToFile(avatar, file);
                if (null != filePath) {
                    SharedPrefs.putDefaultPreference(context, PrefKeys.KEY_USER_PROFILE_AVATAR, filePath);
                }
            }
        }
    }
}
