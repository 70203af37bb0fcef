/*
 * Caches one row's title and icon views inside that row's tag.
 */
package com.evrivex.manga.intlnew.custom.share;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	public TextView titleView;
	public ImageView iconView;
}
