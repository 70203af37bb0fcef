/*
 * Receives the outcome of a community request: the parsed result or an exception.
 */
package com.evrivex.manga.intlnew.usertools.upload;

import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;

public interface CommunityCallback {
	public void onSuccess(CommunityJsonTO result);

	public void onFailure(Exception e);
}
