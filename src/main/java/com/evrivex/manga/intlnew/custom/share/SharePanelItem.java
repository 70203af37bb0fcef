/*
 * Holds a share target's label and icon resource id; both are set once by the constructor and only
 * read afterwards.
 */
package com.evrivex.manga.intlnew.custom.share;

/**
 * One target of the share panel: its label and icon.
 */
public class SharePanelItem {

	private String title;
	private int iconResId;

	public SharePanelItem(String title, int iconResId) {
		this.title = title;
		this.iconResId = iconResId;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}
}
