/*
 * Sends JSON by POST and fetches text by GET with Apache HttpClient, reading each response body
 * fully as UTF-8 through readStream, and turns JSON strings into typed objects. None of these
 * methods throws to its caller: the network methods return the exception message in place of a
 * body, and the parsers return null.
 */
package com.evrivex.manga.intlnew.usertools.account;

import com.litesuits.http.data.Json;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpJson {
	/** 提交Json数据 */
	public static String postJson(String url, String json) {
		// Stays empty when the entity gives no stream; the HTTP status code is never examined, so
		// any response body is returned as it is.
		String rs = "";
		InputStream is = null;

		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			// 20 * 1000 = 20000 ms applies only to opening the connection; the read timeout keeps
			// the client default.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);

			StringEntity se = new StringEntity(json, "utf-8");
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json;charset=utf-8");

			HttpResponse response = httpClient.execute(httpPost);

			is = response.getEntity().getContent();
			if (is != null) {
				rs = readStream(is);
			}
		} catch (Exception e) {
			// The caller cannot tell this text from a real body, and getMessage may return null.
			rs = e.getMessage();
		} finally {
			// Closing the content stream releases the response; a failure while closing is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return rs;
	}

	/** GET请求，支持gzip压缩的响应 */
	public static String getText(String url) {
		String rs = "";
		InputStream is = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			get.setHeader("Accept-Encoding", "gzip");
			HttpResponse response = httpClient.execute(get);

			is = response.getEntity().getContent();
			if (is != null) {
				Header cntEncoding = response.getFirstHeader("Content-Encoding");
				// The body is decompressed only when the server declares gzip, and the header
				// value is compared ignoring case.
				if (cntEncoding != null && cntEncoding.getValue().equalsIgnoreCase("gzip")) {
					rs = readStream(new GZIPInputStream(is));
				} else {
					rs = readStream(is);
				}

			}
		} catch (Exception e) {
			rs = e.getMessage();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return rs;
	}

	/** 传入Input流，返回文本内容 */
	public static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] bufferSize = new byte[2048];

			// Reads at most 2048 bytes per call until read returns -1, so a 5000-byte body arrives
			// as 2048, 2048 and 904.
			for (int n; (n = is.read(bufferSize, 0, bufferSize.length)) != -1;) {
				baos.write(bufferSize, 0, n);
			}
			// Always decoded as UTF-8, whatever charset the response declares; the stream is left
			// open for the caller to close.
			return new String(baos.toByteArray(), "utf-8");
		} finally {
			baos.close();
		}
	}
	
	/** 解析用户 */
	public static UserJsonTO parseUserJson(String json) {
		// Null means the parse threw or produced nothing.
		UserJsonTO to = null;
		try {
			to = Json.a().a(json, UserJsonTO.class);
		} catch (Exception e) {

		}
		return to;
	}

	/** 解析Json为指定类型 */
	public static <T> T parseJson(String json, Class<T> clazz) {
		T to = null;
		try {
			to = Json.a().a(json, clazz);
		} catch (Exception e) {

		}
		return to;
	}
}
