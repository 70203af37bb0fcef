package com.evrivex.manga.intlnew.usertools.social;

/**
 * Receives a string result, here "0" or the raw response body.
 */
public interface StringCallback {
	void onResult(String str);
}
