/*
 * Also called when setInitPosition moves an out-of-range index into the list.
 */
package com.evrivex.manga.intlnew.custom.pickerview;

/**
 * Told the index of the item a LoopView settles on after the user scrolls it.
 */
public interface LoopListener {
    void onItemSelected(int item);
}
