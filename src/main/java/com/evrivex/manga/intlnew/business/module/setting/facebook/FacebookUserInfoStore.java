/*
 * Reads a UserInfo saved per user id in the "accessTokens" shared preferences, where it is kept as
 * a Base64-encoded Parcel.
 */
package com.evrivex.manga.intlnew.business.module.setting.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

import com.facebook.FacebookSdk;

class FacebookUserInfoStore {
    private final String prefKey;

    public FacebookUserInfoStore(int userId) {
        // One key per user: id 42 gives "userInfo42".
        prefKey = String.format("userInfo%d", userId);
    }

    public UserInfo loadUserInfo(){
        String userInfoStr = getPreferences().getString(prefKey, null);
        if (userInfoStr != null) {
            return parseUserInfo(userInfoStr);
        }
        // Null when no value is stored under this user's key.
        return null;
    }

    private static SharedPreferences getPreferences(){
        return FacebookSdk.f().getSharedPreferences("accessTokens", Context.MODE_PRIVATE);
    }

    private static UserInfo parseUserInfo(String jsonDataAsString){
        byte[] bytes = Base64.decode(jsonDataAsString, Base64.DEFAULT);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it must be reset to 0
        // before readValue.
        parcel.setDataPosition(0);
        UserInfo userInfo = (UserInfo) parcel.readValue(UserInfo.class.getClassLoader());
        parcel.recycle();
        return userInfo;
    }
}
