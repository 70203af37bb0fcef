/*
 * Turns each screen view into one debug log line carrying the screen name.
 */
package com.evrivex.manga.intlnew.business.util;

/**
 * Screen-view hits. No analytics service is connected, so a hit is only logged.
 */
public class AnalyticsTracker {

	public static void sendScreenView(String screenName) {
		Logger.debug("screen view: " + screenName);
	}
}
