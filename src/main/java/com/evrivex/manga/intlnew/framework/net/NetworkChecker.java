/*
 * Reports connectivity: false when the connectivity service is unavailable, otherwise true if
 * either of two LiteHttp network calls returns true.
 */
package com.evrivex.manga.intlnew.framework.net;

import android.content.Context;
import android.net.ConnectivityManager;

import com.litesuits.http.network.Network;

public class NetworkChecker {
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			return Network.b(context) || Network.c(context);
		}
		return false;
	}
	
}
