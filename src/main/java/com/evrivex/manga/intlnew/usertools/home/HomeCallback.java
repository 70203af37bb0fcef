/*
 * Receives a loaded user home page, or the exception that stopped the load.
 */
package com.evrivex.manga.intlnew.usertools.home;

import com.evrivex.manga.intlnew.usertools.common.to.UserHomeJsonTO;

public interface HomeCallback {
	public void onHomeLoaded(UserHomeJsonTO userHome);
	public void onHomeFailed(Exception e);
}
