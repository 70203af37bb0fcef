package com.evrivex.manga.intlnew.usertools.notification;

import com.evrivex.manga.intlnew.usertools.common.to.NotificationJsonTO;

/**
 * Receives a notification page or an error, often on a background thread.
 */
public interface NotificationCallback {
	public void onNotifications(NotificationJsonTO data);

	public void onError(Exception e);
}
