package com.evrivex.manga.intlnew.custom.recyclerview.listener;

/**
 * Marker type a list fragment keeps for the screen that lets the user delete a tag; the fragment
 * only stores it.
 */
public interface TagDeleteListener {
}
