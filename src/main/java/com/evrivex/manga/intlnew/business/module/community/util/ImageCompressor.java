/*
 * Prepares a picked image for upload by writing a copy into FileStorageUtil.formatsPath.
 * compressImage checks the path, builds a new name with a time suffix, verifies GIF headers, then
 * copies the file, rejects it, or hands it to saveScaledBitmap. That method downsamples, applies
 * EXIF rotation and lowers JPEG quality until the output is at most 150 KB. Results come back as
 * strings: a written path, "no", "noi", or null when an exception was caught. The public static
 * fields hold selection state that every caller shares.
 */
package com.evrivex.manga.intlnew.business.module.community.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 功能：图片压缩静态工具类
 * 说明：压缩或复制后的图片保存到 FileStorageUtil.formatsPath 路径里面
 *
 */
public class ImageCompressor {
	
	public static int maxCount = 0;
	public static boolean enabled = true;
	public static List<Uri> selectedUris = new ArrayList<Uri>();
	public static List<String> selectedPaths = new ArrayList<String>();
	
	
	/**
	 *  *功能：创建新路径
	 */
	private static void creatNewPath() {
		// Asks FileStorageUtil to create the directory whenever its existence check fails, before
		// any target file is opened.
		if (!FileStorageUtil.fileExists("")) {
			FileStorageUtil.getOrCreateDir("");
		}
	}
	
	/**
	 * 功能：压缩图片，并返回图片路径
	 * 返回：尺寸或比例不符的时候“noi”，路径为空或gif大于1M的时候“no”
	 * @throws FileNotFoundException 
	 */
	public static String compressImage(String path) throws FileNotFoundException {
		
		creatNewPath();
		
		String result = null;
		
		// Only the empty string is rejected here; a null path throws at lastIndexOf below.
		if("".equals(path)){
			result = "no";
			return result;
		}
		
		// Takes the tail after the last slash, up to its last dot when it has one. A six-digit
		// HHmmss time is appended, so two calls on one file in the same second get the same name.
		int dotIndex = path.lastIndexOf(".");
		// A dot in a directory name, as in /a.b/c, lies before the last slash, so the name runs to
		// the end and the suffix is empty.
		if (dotIndex <= path.lastIndexOf("/")) {
			dotIndex = path.length();
		}
		String nName = path.substring(path.lastIndexOf("/")+1,dotIndex);
		
		SimpleDateFormat format = new SimpleDateFormat("HHmmss");
		Date date = new Date(System.currentTimeMillis());
		String format_time = format.format(date);
		nName = nName+format_time;
		
		// The suffix includes its dot, for example ".jpg".
		String suffix = path.substring(dotIndex);
		File imageFile = new File(path);
		
		/**
		 * 说明: 1、对于重命名的格式类型来辨别 2、重命名
		 */
		if (suffix.equals(".gif") || suffix.equals(".GIF")) {
			// Only exact .gif or .GIF suffixes get the header check; a file whose bytes don't
			// start with GIF is switched to .JPEG and goes the bitmap route.
			boolean imgType2 = false;
			// Opened outside any try, so a missing file throws FileNotFoundException straight to
			// the caller.
			InputStream is = new FileInputStream(imageFile);
			try {
				imgType2 = isGif(is);
				if (imgType2){
					if(is!=null){
						try{
							is.close();
						}catch(IOException e){}
					}
				}else{
					suffix = ".JPEG" ;
				}
			} catch (Exception ex){
			} finally {
				if(is!=null){
					try{
						is.close();
					}catch(IOException e){}
				}
			}
		}
		
		File targetFile;
		if (suffix.equals(".gif") || suffix.equals(".GIF")) {
			targetFile = new File(FileStorageUtil.formatsPath, nName+".gif");
		}else{
			targetFile = new File(FileStorageUtil.formatsPath, nName+".JPEG");
		}
		
		if (targetFile.exists()) {
			targetFile.delete();
		}
		
		/**
		 * 说明：同步压缩图片并获取当前处理路径
		 */
		try{
			if(".gif".equalsIgnoreCase(suffix)){							// gif图片不压缩
				// 1048576 bytes is 1 MiB; a GIF of that size or larger is refused with "no".
				if(imageFile.length()<1048576){								// 小于1M就复制原图
					result = copyFile(targetFile, imageFile);
				}else{
					result = "no";
				}
			} 
			else{
				// Dimensions come from ImageLoaderHelper.decodeBounds, and the same options object
				// is passed on to saveScaledBitmap.
				BitmapFactory.Options bmpFactoryOptions = ImageLoaderHelper.decodeBounds(path);
				int bmpWidth = bmpFactoryOptions.outWidth;
				int bmpHeight = bmpFactoryOptions.outHeight;
				
				// An image under 160 px on either side gives "noi".
				if(bmpWidth <160 || bmpHeight <160){
					result = "noi";
				}
				else {
					// Integer division: height 900 over width 160 gives 5 and passes, while 960
					// over 160 gives 6 and is refused.
					double scale = bmpHeight/bmpWidth;
					if((scale > 5) || (scale < 0)){					// 比例超出1:5
						result = "noi";
					} else {
						// Size in whole KB, so 153599 bytes counts as 149 and the file is copied
						// unchanged.
						long size = imageFile.length()/1024;
						if(size<150){				// 小于150k，就直接复制原图
							result = copyFile(targetFile, imageFile);
						} else {
							result = saveScaledBitmap(targetFile, path, bmpFactoryOptions);
						}
					}
				}
			}
		}catch (Exception e) {}
		return result;
	}
	
	/**
	 * Picks one of two routes by source width: wide images are downsampled, then rescaled to 564
	 * px wide; narrower ones are downsampled by file size alone. Both routes apply EXIF rotation
	 * and then encode as JPEG. Returns destFile's path, or null when opening or writing the file
	 * fails.
	 */
	public static String saveScaledBitmap(File destFile, String sourceFile,
			BitmapFactory.Options bmpFactoryOptions) { 
		
		String result = null;
		FileOutputStream fileOutputStream = null;
		ByteArrayOutputStream outStream = null;
		Bitmap bitmap = null;
		int width = bmpFactoryOptions.outWidth;
		// 解码用新的参数，只取原图宽度
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		
		if(width > 564) {
			decodeOptions.inJustDecodeBounds = false;
			// Width 2000 gives floor(3.55 + 0.3) = 3, and the decoder rounds sample sizes down to
			// a power of two, so it decodes at half size, 1000 px.
			int factor = (int) Math.floor((float)width/564+0.3f);
			decodeOptions.inSampleSize = factor;
			bitmap = BitmapFactory.decodeFile(sourceFile, decodeOptions);
			// 获取旋转角度
			int degree = getRotationDegrees(sourceFile);
			if(degree != 0) {
				// 旋转图片
				bitmap = rotateBitmap(bitmap, degree);
			}
			
			// 根据最大宽度来缩放
			int bmpWidth = bitmap.getWidth();
			// Checks the width after rotation, so a decoded 1000 x 750 image becomes 564 x 423,
			// since 750 * 564 / 1000 = 423.
			if(bmpWidth > 564) {
				int bmpHeight = bitmap.getHeight() * 564 / bmpWidth;
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 564, bmpHeight, false);				
				// The larger bitmap is recycled once the scaled copy exists.
				bitmap.recycle();
				bitmap = scaledBitmap;
			}
			
		} else{
		
			File originalFile = new File(sourceFile);
			// KB 文件长度
			long size = originalFile.length() / 1024;
			
			// 如果比最大 文件限制大
			if(size * 0.1 > 150) {
				// Reached for files over 1500 KB; picks the smallest i from 2 to 9 with size / i
				// under 1600. For 4000 KB, i = 2 gives 200 and i = 3 gives 133.3, so 3 is chosen.
				// If no i fits, inSampleSize keeps its default, which the decoder treats as 1.
				for(int i = 2; i < 10; i++) {
					if((size/i) * 0.1 < 160) {
						decodeOptions.inSampleSize = i;
						break;
					}
				}
			} else {
				decodeOptions.inSampleSize = 1;
			}
			decodeOptions.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(sourceFile, decodeOptions);
			
			// 旋转
			int degree = getRotationDegrees(sourceFile);
			
			if(degree != 0) {
				// 旋转图片
				bitmap = rotateBitmap(bitmap, degree);
			}
		
		}
		
		
		try {
			fileOutputStream = new FileOutputStream(destFile);
			// 判断大小
			outStream = new ByteArrayOutputStream();
			// Quality starts at 100 and drops by 10 per pass until the encoded size, in whole KB,
			// is 150 or less; reset clears the previous attempt before each pass.
			int length = 100;
			bitmap.compress(CompressFormat.JPEG, length, outStream);
			int curSize = outStream.toByteArray().length/1024;
			while(curSize > 150) {
				outStream.reset();
				length -= 10;
				bitmap.compress(CompressFormat.JPEG, length, outStream);
				curSize = outStream.toByteArray().length/1024;
			}
			
			byte[] bArray = outStream.toByteArray();
			fileOutputStream.write(bArray);
			// Set only after the bytes are written, so any I/O failure leaves result null.
			result =destFile.getPath();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (outStream != null) {
					outStream.flush();
					outStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			} catch (IOException e) {
			}
			// The bitmap is recycled here in every case; callers only ever get a path back.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}				
		
		return result;
	}
	
	
	/**
	 * 功能：copy图片到指定路径
	 */
	private static String copyFile(File desfile,File srcfile){
		// Returns desfile's path in every case, including when srcfile doesn't exist or a read or
		// write threw.
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			if (srcfile.exists()) {
				inputStream = new FileInputStream(srcfile);
				outputStream = new FileOutputStream(desfile);
				byte[] buffer = new byte[1444];
				int len = 0;
				int temp = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					temp += len;
					outputStream.write(buffer, 0, len);
				}
			}
		} catch (Exception e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {}
			}
		}
		return desfile.getPath();
	}
	
	
	/**
	 * 功能：gif图片验证
	 */
	public static boolean isGif(InputStream inputStream) {
		// Reads six bytes from the stream's current position and moves past them; only the first
		// three must spell GIF. A read past the end gives -1, which casts to char 0xFFFF, so files
		// shorter than three bytes fail.
		boolean isgif = false;
		String gifText = "";
		char c = (char) 0;
		int r = 0;
		try {
			for (int i = 0; i < 6; i++) {
				r = 0;
				try {
					r = inputStream.read();
				} catch (IOException ioe) {
				}
				c = (char) r;
				gifText += c;
			}
			if (!gifText.startsWith("GIF")) {
				return isgif;
			}
		} catch (Exception ex) {
			return isgif;
		}

		return true;
	}
		
	
	/**
	 * 功能：获得照片旋转角度
	 */
	public static int getRotationDegrees(String path) {
		
		int rotate = 0;
		try {		    
	        ExifInterface exif = new ExifInterface(path);
	        
	        // Defaults to 1, normal orientation, when the tag is absent.
	        int orientationStr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	        
	        switch (orientationStr) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			// Mirrored and transposed orientations also land here and give 0.
			default:
				rotate = 0;
					
			}
	    } catch (IOException e) {
	    	// On a read failure the stack trace is printed and 0 is returned.
	    	e.printStackTrace();
	    }
	
		return rotate;
	}
	
	/**
	 * Returns a rotated copy and recycles src; if allocation runs out of memory, src comes back
	 * unrotated and still usable. Callers must use only the returned bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap src, int degree) {		
		Matrix m = new Matrix();
		m.postRotate(degree);

		Bitmap b = null;
		try {
			b = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), m, true);
		} catch (OutOfMemoryError e) {
		}	
		if(b == null) {
			b = src;
		}
		
		// createBitmap can hand back src itself when no new bitmap is needed, and recycling it
		// then would destroy the result.
		if(src != b) {
		    src.recycle();    
		}
		
		return b;
	}
	
}
