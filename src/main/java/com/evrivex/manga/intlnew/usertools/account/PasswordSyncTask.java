/*
 * Handles a password reply posted through JsonRequestTask. On status "1" it stores the server's
 * password in the current local user, but only when that user has no password yet.
 */
package com.evrivex.manga.intlnew.usertools.account;

import android.content.Context;
import android.text.TextUtils;

import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.dao.UserInfoDao;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

public class PasswordSyncTask extends JsonRequestTask {

	public PasswordSyncTask(Context context, DataCallback listener) {
		super(context, listener);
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
		// An existing local password is never overwritten, so once a sync fills it, later syncs
		// change nothing.
		if (TextUtils.isEmpty(entity.getPassword())) {
			entity.setPassword(user.getPassword());
			userDao.save(entity);
		}
	}
}
