/*
 * Reports a piece of content by posting its type, id and publisher as JSON on a new background
 * thread.
 */
package com.evrivex.manga.intlnew.usertools.report;

import android.content.Context;

import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.account.HttpJson;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager {

	private static ReportManager instance;

    public static ReportManager getInstance() {
        if (null == instance) {
            instance = new ReportManager();
        }
        return instance;
    }
    
	/**
	 * Returns false only when there is no network. Otherwise it returns true as soon as the thread
	 * starts, before the server answers, and the result of postJson is discarded.
	 */
	public boolean reportContent(Context context, String contentType, String contentId, String contentPublisher) {
		boolean result = false;
		if (!NetworkChecker.isNetworkAvailable(context)) {
			return result;
		}
		JSONObject json = new JSONObject();
		try {
			json.accumulate("contentType", contentType);
			json.accumulate("contentId", contentId);
			json.accumulate("contentPublisher", contentPublisher);
		} catch (JSONException e) {}
		// The body is built on the calling thread and captured as a final string, so the
		// background thread only has to post it.
		final String data = json.toString();
		new Thread(new Runnable() {
            @Override
            public void run() {
            	final String requestUrl = "http://u.api.example/usermanagerapi/usermanager/report/doReport";
            	HttpJson.postJson(requestUrl, data);
            }
		}).start();
		result = true;
        return result;  
	}
}
