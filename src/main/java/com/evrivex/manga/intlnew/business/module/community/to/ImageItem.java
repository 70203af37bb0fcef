/*
 * Holds the id and paths as strings plus a selection flag. Fields can be set directly or through
 * getImagePath and setSelected.
 */
package com.evrivex.manga.intlnew.business.module.community.to;

import java.io.Serializable;

/**
 * One image of the device gallery, as read from the media store; isSelected marks it as picked.
 * Lists of it travel between the picture screens as an Intent extra.
 */
public class ImageItem implements Serializable {
	/**
	 * A fixed id lets lists read back from Intent extras match this class.
	 */
	private static final long serialVersionUID = 1L;

	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;

	public String getImagePath() {
		return imagePath;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
