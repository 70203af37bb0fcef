/*
 * Mutable holder of what CustomSharePanel needs to share: theme mode, a flag that decides whether
 * the dialog window gets sized, link text fields, an optional Bitmap and cover URL, and whether a
 * link or a photo is shared.
 */
package com.evrivex.manga.intlnew.custom.share;

import android.graphics.Bitmap;

public class ShareContent {

	/**
	 * 分享面板模式
	 */
	public enum SharePanelMode {
		Normal, Black
	}

	/**
	 * 分享面板内容模式
	 */
	public enum ShareContentMode {
		link, photo
	}

	/**
	 * The defaults give a normal-themed panel that shares a link, with cancelable off.
	 */
	private SharePanelMode panelMode = SharePanelMode.Normal;
	private boolean cancelable = false;
	private String title;
	private String link;
	private String imageUrl;
	private String description;
	private Bitmap bitmap;
	private ShareContentMode contentMode = ShareContentMode.link;
	/**
	 * Public field read directly by CustomSharePanel. Any non-empty value makes a link tweet
	 * attach the logo instead of bookcover.jpg.
	 */
	public String coverUrl;

	public SharePanelMode getPanelMode() {
		return panelMode;
	}

	public void setPanelMode(SharePanelMode panelMode) {
		this.panelMode = panelMode;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public ShareContentMode getContentMode() {
		return contentMode;
	}

	public void setContentMode(ShareContentMode contentMode) {
		this.contentMode = contentMode;
	}

}
