/*
 * Background thread that fetches an image with an HTTP GET. When bytes arrive, it decodes them to
 * a Bitmap and saves the Bitmap under the given file name. download returns null on any failure,
 * which skips the save.
 */
package com.evrivex.manga.intlnew.custom.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ScreenshotUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BookCoverThread extends Thread {
	private String url;
	private Context context;
	private String fileName;

	public BookCoverThread(Context context, String url, String fileName) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		saveCover(url, fileName);
	}
	/**
	 * 下载图片并保存
	 * @param url url
	 * @param fileName 文件名
	 */
	private void saveCover(String url, String fileName) {
		byte[] data = download(url);
		if (data != null) {
			Bitmap bitmap = ImageLoaderHelper.decodeBytes(data);
			// 保存文件
			ScreenshotUtils.saveBitmap(context, bitmap, fileName);
		}
	}
	/**
	 * 下载数据
	 */
	private byte[] download(String urlPath) {
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		byte[] data = null;
		try {
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			int length = conn.getContentLength();
			// Only responses that declare at least 50 bytes are read. An unknown length (-1) or a
			// smaller body leaves data null.
			if (length >= 50) {
				inputStream = conn.getInputStream();
				// The status is checked after the stream is opened; a code other than 200 leaves
				// data null.
				if (conn.getResponseCode() == 200) {
					data = readStream(inputStream, length);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Any exception while connecting or reading ends up here with data still null, after the
		// finally block has closed the stream and disconnected.
		return data;
	}
	/**
	 * 读取inputstream数据流
	 */
	private byte[] readStream(InputStream inputStream, int length) {
		byte[] data = null;
		int offset = 0;
		int currentOffset = 0;
		int bufferLength = 2048;
		byte[] buffer = new byte[bufferLength];

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			while ((offset = inputStream.read(buffer)) != -1) {
				currentOffset += offset;
				outputStream.write(buffer, 0, offset);

				// The buffer shrinks to the bytes still expected. For a length of 5000, after two
				// reads of 2048 the remaining 904 is below 2048, so the next buffer holds 904
				// bytes.
				if (length - currentOffset < bufferLength) {
					buffer = new byte[length - currentOffset];
				}
			}
			data = outputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return data;
	}
}
