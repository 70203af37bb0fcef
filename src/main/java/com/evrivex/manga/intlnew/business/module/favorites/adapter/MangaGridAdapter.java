/*
 * Grid adapter for favorite manga: each cell shows a cover, the title, the latest chapter and an
 * unread-updates badge. The constructor and setBooks both replace a null list with an empty one,
 * so the list is never null. On every bind, getView resizes the cover and the cell through
 * ViewSizer and asks UnreadCountHelper for the item's count.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.UnreadCountHelper;
import com.evrivex.manga.intlnew.business.util.ViewSizer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * Description: Manga grid view adapter
 * <p>
 * 
 */
public class MangaGridAdapter extends BookListAdapter {

	private List<BookTO> books;
	private Context appContext;
	private LayoutInflater inflater;

	public MangaGridAdapter(List<BookTO> books, Activity activity) {
		this.books = books;
		if (books == null) {
			this.books = new ArrayList<BookTO>();
		}
		this.appContext = activity.getApplicationContext();
		this.inflater = LayoutInflater.from(appContext);
	}

	public void setFavoritesListener(ChangeListener listener) {
	}

	@Override
	public void setBooks(List<BookTO> books) {
		// A null list becomes an empty one, so getCount and getView never see null.
		this.books = books;
		if (books == null) {
			this.books = new ArrayList<BookTO>();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.books.size();
	}

	@Override
	public Object getItem(int position) {
		return this.books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MangaGridHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent, which the lint suppression covers. The root's XML layout
			// params are not applied, so the grid supplies them.
			convertView = inflater.inflate(R.layout.favorites_manga_gv_item,
					null);
			holder = new MangaGridHolder();
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.favorites_manga_layout);
			holder.coverImage = (ImageView) convertView
					.findViewById(R.id.favoritesMangaListItemIV);
			holder.topText = (TextView) convertView
					.findViewById(R.id.favoritesMangaItemTop);
			holder.middleText = (TextView) convertView
					.findViewById(R.id.favoritesMangaItemMiddle);
			holder.updatesNotice = (TextView) convertView
					.findViewById(R.id.favorites_manga_list_item_updates_notice);
			convertView.setTag(holder);
		} else {
			holder = (MangaGridHolder) convertView.getTag();
		}
		if (books.size() > 0) {
			final BookTO book = books.get(position);
			ImageLoaderHelper.getInstance().display(book.getImageUrl(),
					holder.coverImage, R.drawable.ic_img_loading_book);
			// Both sizes are reapplied on every bind, recycled cells included.
			ViewSizer.setWidthRatio(holder.coverImage, 3.5f, 100, 142);
			ViewSizer.setWidthRatio(holder.layout, 3.3f, 100, 0);
			holder.topText.setText(book.getTitle());
			// Built by string concatenation, so a null chapter shows as "CH null".
			String middleTxt = "CH " + book.getLatestUpdatedChapter();
			holder.middleText.setText(middleTxt);

			Integer unread = UnreadCountHelper.getUnreadCount(appContext,
					book.getType(), book.getId());

			// A count above zero is shown as the badge text. Zero or less hides the badge with
			// INVISIBLE, which keeps its space in the cell.
			if (unread > 0) {
				holder.updatesNotice.setVisibility(View.VISIBLE);
				holder.updatesNotice.setText("" + unread);
			} else {
				holder.updatesNotice.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * View holder stored as the cell tag, so lookups run once per inflated cell.
	 */
	class MangaGridHolder {
		LinearLayout layout;
		ImageView coverImage = null;
		TextView topText = null;
		TextView middleText = null;
		TextView updatesNotice = null;
	}
}
