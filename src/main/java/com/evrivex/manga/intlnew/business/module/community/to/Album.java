/*
 * Holds one media bucket's display name, its image count and the image entries in it.
 */
package com.evrivex.manga.intlnew.business.module.community.to;

import java.util.List;

public class Album {
	public String bucketName;
	public int imageCount = 0;
	public List<ImageItem> images;	
}
