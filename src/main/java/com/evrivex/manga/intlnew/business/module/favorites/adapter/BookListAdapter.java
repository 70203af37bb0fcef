/*
 * Abstract base for list adapters of BookTO rows; subclasses must take a replacement book list
 * through setBooks.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.widget.BaseAdapter;

import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;

import java.util.List;

public abstract class BookListAdapter extends BaseAdapter {

	public abstract void setBooks(List<BookTO> books);

}
