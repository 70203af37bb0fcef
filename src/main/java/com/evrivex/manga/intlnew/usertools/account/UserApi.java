/*
 * Client for a remote user-account service: it signs users in and up, edits profile fields,
 * records payments, uploads an avatar and clears local state on sign-out. Session state lives in
 * default shared preferences as a chain: the key "userToken" holds the token, the token is itself
 * a key holding the email, and the email is a key holding a local avatar path. User rows in the
 * local database are found by that email. Other methods see a session only after saveLogin has
 * written these entries, and logout removes them. Most requests hand a URL and a JSON body built
 * by toJson to a task class, while the avatar upload writes its multipart body by hand.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.ImageView;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.exception.HttpNetException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.DeviceUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.comment.CommentApi;
import com.evrivex.manga.intlnew.usertools.common.dao.DataQueueDao;
import com.evrivex.manga.intlnew.usertools.common.dao.UserInfoDao;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;
import com.evrivex.manga.intlnew.usertools.sync.QueueSyncManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so every piece of state is read back from preferences or
 * the database on each call.
 */
public class UserApi {

    /**
     * Picks the avatar source in a fixed priority: a local path stored under the session email,
     * then a local path stored under the shared avatar key, then the remote avatarUrl. If all
     * three are empty the ImageView is left untouched.
     */
    public static void loadAvatar(Context context, String avatarUrl,
        ImageView v) {
        // Null when no token is stored; the email can still be "" if the token-to-email entry is
        // missing, and the isEmpty check covers both.
        LoginParam loginParam = getCachedUserSession(context);
        String email = loginParam != null ? loginParam.getEmail() : null;
        String imagePath = null;
        if (!TextUtils.isEmpty(email)) {
            imagePath = (String) SharedPrefs.getDefaultPreference(context,
                email, "");
        }
        if (!TextUtils.isEmpty(imagePath)) {
            // Local paths are turned into a file URI string so the image loader reads them from
            // disk instead of the network.
            imagePath = "file:///" + imagePath;
            ImageLoaderHelper.getInstance().displayRaw(imagePath, v,
                R.drawable.avatar, R.drawable.avatar);
        } else {
            imagePath = (String) SharedPrefs.getDefaultPreference(context,
                PrefKeys.KEY_USER_PROFILE_AVATAR, "");
            if (!TextUtils.isEmpty(imagePath)) {
                imagePath = "file:///" + imagePath;
                ImageLoaderHelper.getInstance().displayRaw(imagePath, v,
                    R.drawable.avatar, R.drawable.avatar);
            } else if (!TextUtils.isEmpty(avatarUrl)) {
                ImageLoaderHelper.getInstance().displayRaw(avatarUrl, v,
                    R.drawable.avatar, R.drawable.avatar);
            }
        }

    }

    /**
     * Prefixes the platform device id with "00_", so "abc" becomes "00_abc"; a null id is returned
     * as null without the prefix.
     */
    private static String getDeviceId(Context context) {
        String deviceId = DeviceUtils.getDeviceId(context);
        if (deviceId != null) {
            return "00" + "_" + deviceId;
        }
        return deviceId;
    }

    /**
     * Only email, password and device id are set; every other field stays at its unset value, and
     * toJson still accumulates each key. The result is handled by LoginTask, and session entries
     * are written only when saveLogin is called.
     */
    public static void login(Context context, String email, String password,
        DataCallback callback) {
        UserJsonTO json = new UserJsonTO();
        json.setPassword(password);
        json.setEmail(email);
        json.setDeviceId(getDeviceId(context));
        String postBody = toJson(json);
        new LoginTask(context, callback).execute(
            "http://u.app.example/usermanagerapi/usermanager/system/loginNewP",
            postBody);
    }

    /**
     * Sends both the password and the Facebook account and token, so one endpoint serves email and
     * Facebook sign-up. The entity is passed on to RegisterTask along with the callback.
     */
    public static void register(Context context, UserInfoEntity entity,
        DataCallback callback) {
        UserJsonTO json = new UserJsonTO();
        json.setUserName(entity.getUserName());
        json.setPassword(entity.getPassword());
        json.setEmail(entity.getEmail());
        json.setFbaccount(entity.getFbAccount());
        json.setAcessToken(entity.getFbAcessToken());
        json.setDeviceId(getDeviceId(context));
        String postBody = toJson(json);
        new RegisterTask(context, callback, entity).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/register",
            postBody);
    }

    /**
     * Unlike register, no password and no access token are set on the body.
     */
    public static void registerWithFacebook(Context context,
        UserInfoEntity entity, DataCallback callback) {
        UserJsonTO json = new UserJsonTO();
        json.setUserName(entity.getUserName());
        json.setEmail(entity.getEmail());
        json.setFbaccount(entity.getFbAccount());
        json.setDeviceId(getDeviceId(context));
        String postBody = toJson(json);
        new RegisterTask(context, callback, entity).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/registerFacebookUserNewP",
            postBody);
    }

    /**
     * Both entries are needed: the first lets later calls find the token, the second maps that
     * token to the email. Sync starts only after they are written, so anything it reads can see
     * the session.
     */
    public static void saveLogin(Context context, String token, String email) {
        SharedPrefs.putDefaultPreference(context, "userToken",
            token);
        SharedPrefs.putDefaultPreference(context, token, email);

        startSync(context);
    }

    /**
     * Refreshes community likes and comment likes; the null passed to loadLikes means no callback
     * is given there.
     */
    public static void startSync(Context context) {
        CommunityHandler.getInstance().refreshLikes(context);
        CommentApi.getInstance().loadLikes(context, null);
    }

    /**
     * Does nothing when no token is stored. Otherwise it clears local state first and only then
     * tells the server.
     */
    public static void logout(Context context) {
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        if (userToken != null && !"".equals(userToken)) {
            // The email must be read before the token entry is removed, because it is stored under
            // the token as key.
            String email = (String) SharedPrefs.getDefaultPreference(context,
                userToken, "");
            // Removes the per-email avatar path that loadAvatar checks first.
            SharedPrefs.removePreference(context, email);
            SharedPrefs.removePreference(context, userToken);
            SharedPrefs.removePreference(context, "userToken");
            SharedPrefs.removePreference(context, PrefKeys.KEY_USER_PROFILE_AVATAR);
            CommunityHandler.getInstance().clearCommunityCache();
            CommentApi.getInstance().clearCache();
            QueueSyncManager.stopSync();
            // Any failure while emptying the queue table is swallowed so that the logout request
            // below is still sent.
            try {
                MangaDatabase database = new MangaDatabase(context, null);
                DataQueueDao queueDao = new DataQueueDao(database);
                queueDao.deleteAll();
            } catch (Exception e) {
                // ignore
            }

            String url = "http://u.app.example/usermanagerapi/usermanager/system/logout?token="
                + userToken;
            sendLogoutRequest(context, url);
        }
    }

    /**
     * Returns null when no token is stored, and also when the database holds no row for the stored
     * email.
     */
    public static UserInfoEntity getCurrentUser(Context context) {
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        if (userToken != null && !"".equals(userToken)) {
            MangaDatabase database = new MangaDatabase(context, null);
            UserInfoDao userInfoDao = new UserInfoDao(database);
            String email = (String) SharedPrefs.getDefaultPreference(context,
                userToken, "");
            UserInfoEntity entity = userInfoDao.findByEmail(email);
            return entity;
        }
        return null;
    }

    public static boolean isVerified(Context context) {
        UserInfoEntity entity = getCurrentUser(context);
        // True only when a row exists and its status equals "v" ignoring case; a null status gives
        // false.
        return entity != null && ("v").equalsIgnoreCase(entity.getUserStatus());
    }

    /**
     * Runs the request on a new thread and returns at once; nothing is reported to the caller.
     * Without a stored token no thread is started.
     */
    public static void refreshUserStatus(final Context context) {
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        if (userToken != null && !"".equals(userToken)) {
            final String email = (String) SharedPrefs.getDefaultPreference(
                context, userToken, "");
            final UserJsonTO json = new UserJsonTO();
            json.setToken(userToken);
            json.setEmail(email);

            new Thread(new Runnable() {

                @Override
                public void run() {

                    String userStatus = HttpJson.postJson(
                        "http://u.app.example/usermanagerapi/usermanager/user/getUserStatus",
                        toJson(json));

                    // The row is rewritten only for "v" or "101" (ignoring case) or an empty
                    // reply. Any other reply, including null, leaves the stored status unchanged.
                    if (("v").equalsIgnoreCase(userStatus)
                        || ("101").equalsIgnoreCase(userStatus)
                        || "".equals(userStatus)) {
                        MangaDatabase database = new MangaDatabase(context,
                            null);
                        UserInfoDao userInfoDao = new UserInfoDao(database);
                        UserInfoEntity entity = userInfoDao.findByEmail(email);
                        if (entity != null) {
                            entity.setUserStatus(userStatus);
                            userInfoDao.save(entity);
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * Starts the upload loop only when a row exists for the session and its image URL is null or
     * empty; a row that already has a URL is left alone.
     */
    public static void syncAvatarUrl(final Context context) {
        final String userToken = (String) SharedPrefs.getDefaultPreference(
            context, "userToken", "");
        if (userToken != null && !"".equals(userToken)) {
            MangaDatabase database = new MangaDatabase(context, null);
            UserInfoDao userInfoDao = new UserInfoDao(database);
            String email = (String) SharedPrefs.getDefaultPreference(context,
                userToken, "");
            UserInfoEntity entity = userInfoDao.findByEmail(email);
            if (entity != null) {
                if (entity.getImageUrl() == null
                    || "".equals(entity.getImageUrl())) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Tries about every ten seconds and stops after the first attempt made
                            // past 120 seconds, so roughly thirteen attempts in the worst case. An
                            // interrupt during the sleep is swallowed and the loop goes on.
                            long now = System.currentTimeMillis();
                            while (true) {
                                String imagePath = (String) SharedPrefs
                                    .getDefaultPreference(context,
                                        PrefKeys.KEY_USER_PROFILE_AVATAR, "");
                                if (imagePath != null && !"".equals(imagePath)) {
                                    // Uses the token read when syncAvatarUrl was called, not a
                                    // fresh one.
                                    String avatarUrl = uploadAvatar(imagePath,
                                        userToken);
                                    // "0" is what postMultipart returns when no server reply was
                                    // read, so it counts as a failed attempt alongside null and
                                    // "".
                                    if (avatarUrl != null
                                        && !"".equals(avatarUrl)
                                        && !"0".equals(avatarUrl)) {
                                        // can get avatar url
                                        updateImageUrl(context, avatarUrl);
                                        break;
                                    }
                                }
                                long time = System.currentTimeMillis();
                                if (time - now > 120 * 1000) {
                                    // give up after two minutes
                                    break;
                                }
                                try {
                                    Thread.sleep(10 * 1000);
                                } catch (InterruptedException e) {
                                }
                            }

                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Writes the URL into the row of the session user. A null context, a missing token or a
     * missing row each make it return without change.
     */
    public static void updateImageUrl(Context context, String imageUrl) {
        if (context != null) {
            String userToken = (String) SharedPrefs.getDefaultPreference(
                context, "userToken", "");
            if (userToken != null && !"".equals(userToken)) {
                MangaDatabase database = new MangaDatabase(context, null);
                UserInfoDao userInfoDao = new UserInfoDao(database);
                String email = (String) SharedPrefs.getDefaultPreference(
                    context, userToken, "");
                UserInfoEntity entity = userInfoDao.findByEmail(email);
                if (entity != null) {
                    entity.setImageUrl(imageUrl);
                    userInfoDao.save(entity);
                }
            }
        }
    }

    /**
     * When offline, the callback gets an HttpNetException wrapping an empty Exception and no
     * request is made; a null callback is simply skipped. The same fail-fast check opens every
     * profile and payment method below.
     */
    public static void changePassword(Context context, String oldPassword,
        String newPassword, DataCallback callback) {
        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                Exception exception = new Exception();
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }
        UserJsonTO json = new UserJsonTO();
        // Without a session the token is "", and the request is still sent with that value.
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        json.setPassword(oldPassword);
        json.setToken(userToken);
        json.setNewPassword(newPassword);
        String postBody = toJson(json);
        new PasswordSyncTask(context, callback).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/changepassword",
            postBody);
    }

    /**
     * The password is sent alongside the new name. 1001 is passed to UserFieldUpdateTask together
     * with the callback.
     */
    public static void updateUserName(Context context, String userName,
        String password, DataCallback callback) {

        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                Exception exception = new Exception();
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }

        UserJsonTO json = new UserJsonTO();
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        json.setPassword(password);
        json.setToken(userToken);
        json.setUserName(userName);
        String postBody = toJson(json);
        new UserFieldUpdateTask(context, callback, 1001).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/updateuser",
            postBody);
    }

    public static void setIntroduction(Context context, String introduction,
        DataCallback callback) {

        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                Exception exception = new Exception();
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }

        UserJsonTO json = new UserJsonTO();
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        json.setToken(userToken);
        // Every CR and LF anywhere in the text is removed before trimming, so "Hi\r\nthere "
        // becomes "Hithere". The introduction must not be null because replaceAll is called on it.
        String mintro = introduction.replaceAll("\n", "").replaceAll("\r", "")
            .trim();
        json.setIntroduction(mintro);
        String postBody = toJson(json);
        new UserFieldUpdateTask(context, callback, 1002).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/setIntroduction",
            postBody);
    }

    /**
     * The gender string is sent as given, with no cleanup, and 1003 is passed to the task.
     */
    public static void setGender(Context context, String gender,
        DataCallback callback) {

        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                Exception exception = new Exception();
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }

        UserJsonTO json = new UserJsonTO();
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        json.setToken(userToken);
        json.setGender(gender);

        String postBody = toJson(json);
        new UserFieldUpdateTask(context, callback, 1003).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/setGender",
            postBody);
    }

    /**
     * The age travels as a string and is not checked here.
     */
    public static void setAge(Context context, String age, DataCallback callback) {

        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                Exception exception = new Exception();
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }
        UserJsonTO json = new UserJsonTO();
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        json.setToken(userToken);
        json.setAge(age);

        String postBody = toJson(json);
        new UserFieldUpdateTask(context, callback, 1004).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/setAge",
            postBody);
    }

    /**
     * Builds its own JSONObject because its keys differ from the fixed set in toJson. Each key is
     * accumulated once on a fresh object, so it holds a single value and not an array.
     */
    public static void createPayment(Context context, String accountType,
        String orderId, String producteId, String app, String producteNum,
        String productePrice, String amount, String account,
        String extraInfo, String signature, DataCallback callback) {
        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                Exception exception = new Exception();
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        JSONObject json = new JSONObject();
        try {
            json.accumulate("token", userToken);
            json.accumulate("accountType", accountType);
            json.accumulate("orderId", orderId);
            json.accumulate("producteId", producteId);
            json.accumulate("app", app);
            json.accumulate("producteNum", producteNum);
            json.accumulate("productePrice", productePrice);
            json.accumulate("amount", amount);
            json.accumulate("account", account);
            json.accumulate("extraInfo", extraInfo);
            json.accumulate("signature", signature);
        } catch (JSONException e) {
            if (callback != null) {
                Exception exception = new Exception(e.getMessage());
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }
        String postBody = json.toString();
        new UserFieldUpdateTask(context, callback, 1006)
            .execute(
                "http://u.app.example/usermanagerapi/usermanager/user/createUserPayment",
                postBody);
    }

    /**
     * Unlike the other methods, this one builds the request itself. No token or body is added in
     * this method, only the URL.
     */
    public static void getPaymentList(final Context context,
        final DataCallback callback) {
        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                // The try guards the callback, so an exception it throws does not escape this
                // method.
                try {
                    Exception exception = new Exception();
                    HttpNetException netException = new HttpNetException(
                        exception);
                    callback.onRequestFailed(netException);
                } catch (Exception e) {
                    // ignore
                }
            }
            return;
        }
        LiteHttpClient httpClient = LiteHttpClient.a(context);
        HttpAsyncExcutor asyncExcutor = new HttpAsyncExcutor();
        Request request = new Request(
            "http://ucdn.app.example/usermanagerapi/usermanager/user/getUserPaymentList");
        request.a(HttpMethod.Get);

        asyncExcutor.a(httpClient, request, new HttpModelHandler<UserJsonTO>() {
            @Override
            protected void a(UserJsonTO data, Response response) {
                // The callback is not null-checked inside the handlers; a NullPointerException
                // from a null callback is caught and dropped here.
                try {
                    callback.notifyData(data);
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            protected void a(HttpException exception, Response response) {
                try {
                    callback.onRequestFailed(exception);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    public static void setLocation(Context context, String location,
        DataCallback callback) {

        if (!NetworkChecker.isNetworkAvailable(context)) {
            if (callback != null) {
                Exception exception = new Exception();
                HttpNetException netException = new HttpNetException(exception);
                callback.onRequestFailed(netException);
            }
            return;
        }
        UserJsonTO json = new UserJsonTO();
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");

        json.setToken(userToken);
        // Strips CR and LF the same way as setIntroduction; the location must not be null.
        String temp = location.replaceAll("\n", "").replaceAll("\r", "")
            .trim();
        json.setLocation(temp);

        String postBody = toJson(json);
        new UserFieldUpdateTask(context, callback, 1005).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/setLocation",
            postBody);
    }

    /**
     * Returns null when no token is stored; otherwise a fresh object holding the token and the
     * email stored under it, which may be "".
     */
    public static LoginParam getCachedUserSession(Context context) {
        String userToken = (String) SharedPrefs.getDefaultPreference(context,
            "userToken", "");
        LoginParam loginParam = null;
        if (userToken != null && !"".equals(userToken)) {
            String email = (String) SharedPrefs.getDefaultPreference(context,
                userToken, "");
            loginParam = new LoginParam();
            loginParam.setEmail(email);
            loginParam.setToken(userToken);
        }
        return loginParam;
    }

    /**
     * Fire-and-forget: both handler methods are empty, so the outcome is never reported, and
     * logout has already cleared local state by then.
     */
    private static void sendLogoutRequest(final Context context, String url) {
        LiteHttpClient httpClient = LiteHttpClient.a(context);
        HttpAsyncExcutor asyncExcutor = new HttpAsyncExcutor();
        Request request = new Request(url);
        request.a(HttpMethod.Post);
        asyncExcutor.a(httpClient, request, new HttpModelHandler<UserJsonTO>() {
            @Override
            protected void a(UserJsonTO data, Response response) {
            }

            @Override
            protected void a(HttpException ex, Response response) {
            }
        });
    }

    /**
     * Accumulates all twelve keys from the transfer object. Each key is added once to a fresh
     * object, so none becomes an array.
     */
    private static String toJson(UserJsonTO json) {
        JSONObject postJson = new JSONObject();
        try {
            postJson.accumulate("userName", json.getUserName());
            postJson.accumulate("password", json.getPassword());
            postJson.accumulate("fbaccount", json.getFbaccount());
            postJson.accumulate("acessToken", json.getAcessToken());
            postJson.accumulate("email", json.getEmail());
            postJson.accumulate("token", json.getToken());
            postJson.accumulate("newPassword", json.getNewPassword());
            postJson.accumulate("introduction", json.getIntroduction());
            postJson.accumulate("gender", json.getGender());
            postJson.accumulate("age", json.getAge());
            postJson.accumulate("location", json.getLocation());
            postJson.accumulate("deviceId", json.getDeviceId());

        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
        }
        return postJson.toString();
    }

    /**
     * Returns null without any network call when the token is null or empty; otherwise it returns
     * the result of postMultipart, which is "0" when no reply was read.
     */
    public static String uploadAvatar(String imagePath, String userToken) {

        File file = null;
        String resultString = null;
        if (TextUtils.isEmpty(userToken)) {
            return resultString;
        }
        file = new File(imagePath);

        // Lets the calling thread do network I/O under StrictMode, so this blocking call does not
        // throw even on a thread with a stricter policy.
        StrictMode
            .setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll()
                .build());

        resultString = postMultipart(file,
            "http://u.app.example/usermanagerapi/usermanager/user/uploadHeadFile?token="
                + userToken);
        return resultString;
    }

    /**
     * Blocks the calling thread for up to 60 seconds to connect and 60 seconds to read. It returns
     * the response body only on HTTP 200 and "0" otherwise.
     */
    public static String postMultipart(File file, String url) {

        String result = "0";
        HttpURLConnection conn = null;
        // A random UUID serves as the part boundary; the same value goes into the Content-Type
        // header and both delimiter lines below.
        String boundaryString = UUID.randomUUID().toString();

        String NEWLINE = "\r\n";
        String PREFTWOHYPHENS = "--";

        String BOUNDARY = boundaryString;

        InputStream inStream = null;
        DataOutputStream outStream = null;
        InputStream responseStream = null;

        try {
            URL url1 = new URL(url);
            conn = (HttpURLConnection) url1.openConnection();
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(60 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type",
                "multipart/form-data;boundary=" + BOUNDARY);

            // With a null file nothing is written and the response code is never read, so the
            // result stays "0".
            if (file != null) {
                outStream = new DataOutputStream(conn.getOutputStream());

                StringBuffer stringBuffer = new StringBuffer();
                // Part header: "--" plus the boundary, then the disposition naming the form field
                // "file" with the file's own name, then the content type and a blank line before
                // the raw bytes.
                stringBuffer.append(PREFTWOHYPHENS)
                    .append(BOUNDARY)
                    .append(NEWLINE)
                    .append(
                        "Content-Disposition: form-data; name=\"file\"; filename=\""
                            + file.getName() + "\"" + NEWLINE)
                    .append(
                        "Content-Type: application/octet-stream; charset=utf-8"
                            + NEWLINE).append(NEWLINE);
                // The header is encoded with the platform default charset, which matters only for
                // non-ASCII file names.
                outStream.write(stringBuffer.toString().getBytes());

                inStream = new FileInputStream(file);
                byte[] buf = new byte[1024];
                int len;

                // Copies the file in 1024-byte chunks; read returns -1 at end of file, which ends
                // the loop.
                while ((len = inStream.read(buf)) != -1) {
                    outStream.write(buf, 0, len);
                }
                // The CRLF ends the file data, and the closing delimiter is the boundary framed by
                // "--" on both sides.
                outStream.write(NEWLINE.getBytes());
                outStream.write((PREFTWOHYPHENS + BOUNDARY + PREFTWOHYPHENS + NEWLINE)
                        .getBytes());
                outStream.flush();

                int res = conn.getResponseCode();
                // For any status other than 200 the body is not read and "0" is returned.
                if (res == 200) {
                    responseStream = conn.getInputStream();

                    result = HttpJson.readStream(responseStream);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Sets a permit-all StrictMode policy on the calling thread before the request is started. The
     * body carries only the email.
     */
    public static void forgetPassword(Context context, String email,
        DataCallback callback) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        UserJsonTO json = new UserJsonTO();
        json.setEmail(email);
        String postBody = toJson(json);
        new UserDataTask(context, callback).execute(
            "http://u.app.example/usermanagerapi/usermanager/user/forget",
            postBody);

    }

}
