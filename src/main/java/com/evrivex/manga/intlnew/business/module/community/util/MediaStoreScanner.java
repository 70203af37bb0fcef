/*
 * Reads the device's external image MediaStore and groups the images into albums by bucket.
 * listAlbums first loads a map from image id to thumbnail path, then walks every image row,
 * creating one Album per bucket id and attaching each image with its thumbnail path when one
 * exists. init must be called with a Context before listAlbums, because both queries use the
 * stored ContentResolver. One shared instance keeps both maps between calls.
 */
package com.evrivex.manga.intlnew.business.module.community.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.evrivex.manga.intlnew.business.module.community.to.Album;
import com.evrivex.manga.intlnew.business.module.community.to.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaStoreScanner {
	private static MediaStoreScanner instance;
	private Context context;
	private ContentResolver resolver;
	/**
	 * Keyed by image id as a string, matching the _ID string read in loadAlbums.
	 */
	private HashMap<String,String> thumbnailPaths = new HashMap<String,String>();
	private HashMap<String,Album> albums = new HashMap<String,Album>();
	
	private MediaStoreScanner() {};
	
	public static MediaStoreScanner getInstance() {
		if(instance == null) {
			instance = new MediaStoreScanner();
		}		
		return instance;
	}
	
	public void init(Context context) {
		// Only the first context is kept; later calls, even with a different context, change
		// nothing.
		if(this.context == null) {
			this.context = context;
			this.resolver = context.getContentResolver();
		}
	}
	
	// 加载缩略图
	private void loadThumbnails() {
		String[] projection = {
				Thumbnails._ID,
				Thumbnails.IMAGE_ID, 
				Thumbnails.DATA
				
		};
		Cursor cur = null;
	    try {
		    // Any query failure, including a null cursor, is swallowed and the map stays as it
		    // was.
		    cur = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
			// An empty cursor adds nothing; entries from earlier loads are never removed.
			if(cur.moveToFirst()) {
				int imageIdColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
				int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
	
				int imageId;
				String data;
	
				do {
					imageId = cur.getInt(imageIdColumn);
					data = cur.getString(dataColumn);
					// An image with several thumbnail rows keeps the path from the last row read.
					thumbnailPaths.put(imageId + "", data);
				} while (cur.moveToNext());
			}
	    } catch(Exception ex) {    	
	    } finally {    	
	    	if(cur != null) {
	    		cur.close();	
	    	}	    	
	    }
	}
	
	
	
	
	// 加载相簿
	private void loadAlbums() {
		loadThumbnails();
		String[] projection = {
				Media._ID,
				Media.BUCKET_ID,
				Media.PICASA_ID,
				Media.DATA,
				Media.DISPLAY_NAME,
				Media.TITLE,
				Media.SIZE,
				Media.BUCKET_DISPLAY_NAME
		};
		Cursor cur = null;
	    try {
		    // A failure partway through is swallowed, leaving albums holding only the rows read up
		    // to that point.
		    cur = resolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if(cur.moveToFirst()) {
				String bucketName;
				String imageId;
				String imagePath;
				String albumId;
	
				int imageIdColumn = cur.getColumnIndexOrThrow(Media._ID);
				int dataColumn = cur.getColumnIndexOrThrow(Media.DATA);
				int bucketNameColumn = cur.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
				int bucketIdColumn = cur.getColumnIndexOrThrow(Media.BUCKET_ID);
				// The map is replaced only once the cursor has a row, so with no images the albums
				// from the previous load come back again.
				albums = new HashMap<String,Album>();
	
				do {
					// Get the field values
					imageId = cur.getString(imageIdColumn);
					imagePath = cur.getString(dataColumn);
					bucketName = cur.getString(bucketNameColumn);					
					albumId = cur.getString(bucketIdColumn);
					
					// 相册
					Album album = albums.get(albumId);
					if(album == null) {
						album = new Album();
						albums.put(albumId, album);
						
						album.images = new ArrayList<ImageItem>();
						album.bucketName = bucketName;
					}
					// Goes up once per row, in step with images, so it always equals
					// images.size().
					album.imageCount += 1;
					
					ImageItem image = new ImageItem();
					image.imageId = imageId;
					image.imagePath = imagePath;
					// Null when the thumbnail query had no row for this image.
					image.thumbnailPath = thumbnailPaths.get(image.imageId);
										
					album.images.add(image);
					
				} while (cur.moveToNext());
			}
			
	    } catch(Exception ex) {
	    	
	    } finally {    	
	    	if(cur != null) {
	    		cur.close();	
	    	}	    	
	    }
	}
	
	/**
	 * reload is never read, so every call runs both queries again. The returned order follows
	 * HashMap iteration, which is unspecified.
	 */
	public List<Album> listAlbums(boolean reload) {
		loadAlbums();
		
		List<Album> ret = new ArrayList<Album>();
		Iterator iter = albums.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			Album album = (Album) entry.getValue();
			ret.add(album);
		}
		return ret;
				
	}
	
}
