/*
 * Single no-argument callback telling a listener that something changed.
 */
package com.evrivex.manga.intlnew.business.module.favorites.listener;

public interface ChangeListener {
	void onChanged();
}
