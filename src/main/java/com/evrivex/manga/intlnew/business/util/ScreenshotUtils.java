/*
 * Captures the current activity window as a bitmap, cuts off the status bar rows, halves its size
 * and stamps a watermark image onto the lower right. saveBitmap writes a bitmap as JPEG into the
 * directory from BaseApplication.getStoredValue(). loadAssetBitmap decodes an asset and stores a
 * copy there under the same name through saveBitmap.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotUtils {
	/**
	 * Returns null when the drawing cache is smaller than the display.
	 * Otherwise it returns a half-size crop with a watermark. For example, 1080x1920 with a 60px
	 * status bar gives 540x930.
	 */
	public static Bitmap captureScreenshot(Activity activity) {
		View contentView = activity.getWindow().getDecorView();
		// The cache is built and then enabled before getDrawingCache is read below.
		contentView.buildDrawingCache();
		Rect frame = new Rect();
		contentView.getWindowVisibleDisplayFrame(frame);
		// The top of the visible display frame serves as the status bar height; rows above it are
		// dropped by the crop.
		int statusBarHeight = frame.top;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		Bitmap bitmap = null;
		contentView.setDrawingCacheEnabled(true);
		// Bitmap.createBitmap throws when the requested region runs past the source, so a cache
		// smaller than the display yields null instead.
		if (contentView.getDrawingCache().getHeight() < height
				|| contentView.getDrawingCache().getWidth() < width) {
			bitmap = null;
		} else {
			bitmap = Bitmap.createBitmap(contentView.getDrawingCache(), 0,
					statusBarHeight, width, height - statusBarHeight);
			contentView.destroyDrawingCache();
			float w = (float) bitmap.getWidth();
			float h = (float) bitmap.getHeight();
			// scale to half width, keeping the aspect ratio
			h = (w / 2f) / w * h;
			w = w / 2f;
			// extractThumbnail scales and center-crops to the target size; because the target
			// keeps the aspect ratio, only rounding is cropped.
			Bitmap mah = ThumbnailUtils.extractThumbnail(bitmap, (int) w,
					(int) h);
			Bitmap watermark = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.watermark);
			bitmap = drawWatermark(activity, mah, watermark);
		}

		return bitmap;
	}

	private static Bitmap drawWatermark(Context context, Bitmap srcBitmap,
			Bitmap templateBitmap) {
		// The 40 is subtracted straight from pixel widths; no density conversion is applied. For a
		// 540x930 source, the mark is 250 px wide and drawn at x 270, y 687.5.
		float paddingDP = 40F; // 硬编码

		Bitmap markBitmap = null;
		Log.d("createBitmap", "create a new bitmap");
		// A null source gives a null result.
		if (srcBitmap != null) {
			int w, h;
			w = srcBitmap.getWidth();
			h = srcBitmap.getHeight();

			float sw = templateBitmap.getWidth();
			float sh = templateBitmap.getHeight();
			// watermark fills the right half minus padding, keeping its aspect ratio
			sh = (w / 2f - paddingDP / 2f) / sw * sh;
			sw = w / 2f - paddingDP / 2f;
			Bitmap mah = ThumbnailUtils.extractThumbnail(templateBitmap,
					(int) sw, (int) sh);
			// A fresh ARGB_8888 bitmap the size of the source receives the source at the origin,
			// and the watermark is drawn over it.
			markBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(markBitmap);
			cv.drawBitmap(srcBitmap, 0, 0, null);
			float bw = (float) w / 2f;
			float bh = h / 4f * 3f;
			cv.drawBitmap(mah, bw, bh - 10f, null);
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
		}
		return markBitmap;
	}

	public static void saveBitmap(Context context, Bitmap bitmap,
			String fileName) {
		File file = new File(BaseApplication.getInstance().getStoredValue(), fileName);
		if (file.exists()) {
			file.getAbsoluteFile().delete();
		}
		BufferedOutputStream out = null;
		try {
			// The stream is opened before the null check, so a null bitmap still leaves an empty
			// file behind.
			out = new BufferedOutputStream(new FileOutputStream(file));
			if (bitmap != null) {
				// 压缩生成输出流
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns null when the asset cannot be opened, and nothing is saved then. A stream that fails
	 * to decode still reaches saveBitmap with null.
	 */
	public static Bitmap loadAssetBitmap(Context context, String fileName) {
		AssetManager am = context.getAssets();
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(am.open(fileName));
			saveBitmap(context, bitmap, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
