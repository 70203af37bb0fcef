/*
 * Sends one request to the given URL through the LiteHttp client and returns the final boolean of
 * the call chain. Any exception, from building the client to reading the response, yields false.
 */
package com.evrivex.manga.intlnew.dataanalyse;

import android.content.Context;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.request.Request;

import java.util.Locale;

public class RequestSender {

	public static boolean sendRequest(Context context,String url){
		boolean result = false;
		LiteHttpClient httpClient;
		try {
			httpClient = LiteHttpClient.a(context);
            // Country code of the default locale, which may be empty when the locale has none.
            String country = Locale.getDefault().getCountry();
            Request request =  new Request(url)
                    .a("Referer_Token", "emluZ2JveCBpcyB0aGUgYmVzdCBtYW5nYSByZWFkZXIgb2YgdGhlIHdvcmxk")
                    .a("Accept-Language-country", country);
            result = httpClient.a(request).k();
        } catch (Exception ignore) { }
		return result;
	}
}
