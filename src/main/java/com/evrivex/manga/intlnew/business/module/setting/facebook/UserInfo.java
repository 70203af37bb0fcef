/*
 * A Parcelable with no fields: it writes nothing, and CREATOR builds a fresh empty UserInfo
 * without reading the parcel, so every restored instance is the same.
 */
package com.evrivex.manga.intlnew.business.module.setting.facebook;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user info FacebookUserInfoStore reads back from a stored Parcel.
 */
class UserInfo implements Parcelable {

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo();
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
