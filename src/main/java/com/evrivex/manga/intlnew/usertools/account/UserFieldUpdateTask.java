/*
 * After a profile-field update posted through JsonRequestTask succeeds, copies the one changed
 * field from the server's reply into the current local user and saves it.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.dao.UserInfoDao;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

public class UserFieldUpdateTask extends JsonRequestTask {

	/**
	 * Selects the field to copy: 1001 user name, 1002 introduction, 1003 gender, 1004 age, 1005
	 * location, 1006 user status.
	 */
	private int fieldId;

	public UserFieldUpdateTask(Context context, DataCallback listener, int fieldId) {
		super(context, listener);
		this.fieldId = fieldId;
	}

	@Override
	protected void handleUser(UserJsonTO user) {
		if (null == user) {
			return;
		}
		if (!"1".equals(user.getStatus())) {
			return;
		}
		// update local user info
		MangaDatabase db = new MangaDatabase(context, null);
		UserInfoDao userDao = new UserInfoDao(db);
		UserInfoEntity entity = UserApi.getCurrentUser(context);
		switch (fieldId) {
		case 1001:
			entity.setUserName(user.getUserName());
			break;
		case 1002:
			entity.setIntroduction(user.getIntroduction());
			break;
		case 1003:
			entity.setGender(user.getGender());
			break;
		case 1004:
			entity.setAge(user.getAge());
			break;
		case 1005:
			entity.setLocation(user.getLocation());
			break;
		case 1006:
			entity.setUserStatus(user.getUserStatus());
			break;
		// An unknown fieldId changes nothing, but the unchanged entity is still saved.
		default:
			break;
		}
		userDao.save(entity);
	}
}
