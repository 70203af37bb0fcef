/*
 * Helpers that pull the last number out of a string and pick a device identifier: the telephony
 * device ID when present, otherwise the Wi-Fi MAC address without colons, otherwise null.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {

	public static String extractNumber(String str) {
		// The unescaped dot matches any single character, so a match can span a space. For
		// example, "v 1 2" yields the match "1 2". When no digit is present, the result stays "".
		Pattern numberPattern = Pattern.compile("\\d+.?\\d*");
		String extractedNumber = "";
		Matcher matcher = numberPattern.matcher(str);
		while (matcher.find()) {
			extractedNumber = matcher.group();
		}
		// A match that contains a space is reduced to its part after the last space, so "1 2"
		// becomes "2".
		if (extractedNumber.indexOf(" ") > -1) {
			String[] spliting = extractedNumber.split(" ");
			for (String s : spliting) {
				extractedNumber = s;
			}
		}
		return extractedNumber;
	}

	public static String getDeviceId(Context context) {
		String identity = null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (tm != null && tm.getDeviceId() != null) {
			identity = tm.getDeviceId();
		} else if (wm != null && wm.getConnectionInfo() != null) {
			String identStr = wm.getConnectionInfo().getMacAddress();
			if (identStr != null)
				identity = identStr.replaceAll(":", "");
		}
		return identity;
	}
}
