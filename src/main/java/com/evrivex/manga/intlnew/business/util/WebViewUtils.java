/*
 * Builds tiny HTML pages around one image and loads them into a WebView as data. The viewport is
 * set to device width and the image is stretched to 100%, so it fills the view's width with no
 * margins. clearWebView empties a view so the previous page is not left showing.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Pictures and adverts shown in WebViews: the page is a single image as wide as the view.
 */
public class WebViewUtils {

	/**
	 * Base for the data pages, so relative image paths resolve against the app's assets folder.
	 */
	private static final String BASE_URL = "file:///android_asset/";

	/** Shows one picture (a page, or a local file:/// path) at the width of the view. */
	public static void loadCartoonPicture(Context context, WebView webView, String imageUrl) {
		// htmlEncode escapes quotes and ampersands, so a URL can't break out of the src attribute.
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
				+ "<body style=\"margin:0;padding:0;\"><img src=\"" + TextUtils.htmlEncode(imageUrl)
				+ "\" style=\"width:100%;display:block;\"/></body></html>";
		webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
	}

	/** Shows an advert image linked to its target; a tap goes to the view's WebViewClient. */
	public static void loadAdvertList(Context context, WebView webView, String imageUrl, String advertUrl) {
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
				+ "<body style=\"margin:0;padding:0;\"><a href=\"" + TextUtils.htmlEncode(advertUrl == null ? "" : advertUrl)
				+ "\"><img src=\"" + TextUtils.htmlEncode(imageUrl) + "\" style=\"width:100%;display:block;\"/></a></body></html>";
		webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
	}

	public static void clearWebView(WebView webView) {
		webView.stopLoading();
		webView.loadDataWithBaseURL(BASE_URL, "", "text/html", "utf-8", null);
		// Drops the back/forward list, so goBack can't return to an earlier picture.
		webView.clearHistory();
	}

	/** Keeps pinch zoom but hides the on-screen zoom buttons. */
	public static void disableZoomControls(WebView webView) {
		webView.getSettings().setDisplayZoomControls(false);
	}

	/** A page file name without the URL's query or fragment: "0001.jpg?v=2" gives "0001.jpg". */
	public static String normalizeImageUrl(String name) {
		if (TextUtils.isEmpty(name)) {
			return name;
		}
		int end = name.length();
		int query = name.indexOf('?');
		if (query > -1) {
			end = query;
		}
		int fragment = name.indexOf('#');
		// Cuts at whichever of '?' and '#' comes first: "a.jpg#x?y" ends at '#' and gives "a.jpg".
		if (fragment > -1 && fragment < end) {
			end = fragment;
		}
		return name.substring(0, end);
	}
}
