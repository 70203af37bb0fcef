/*
 * Receives video request outcomes, keeping requests rejected before sending apart from HTTP
 * errors.
 */
package com.evrivex.manga.intlnew.usertools.upload;

import com.evrivex.manga.intlnew.usertools.common.to.CommunityVideoJsonTo;

public interface VideoCallback {
	public void onSuccess(CommunityVideoJsonTo result);

	public void onFailure(Exception e);

	public void onRequestError(Exception e);
}
