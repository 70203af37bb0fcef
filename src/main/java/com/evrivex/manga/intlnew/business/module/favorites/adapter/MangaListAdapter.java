/*
 * List adapter for favorite manga: each row shows the cover, title, summary, a related line built
 * from the keyword, an unread-updates badge and an overflow button. The constructor and setBooks
 * both replace a null list with an empty one. getView asks UnreadCountHelper for the count on
 * every bind. The button opens ItemActionDialog with the chapters and delete rows and their
 * dividers visible, and a completed action calls the change listener.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.UnreadCountHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * Description: Manga list view adapter
 * <p>
 * 
 */
public class MangaListAdapter extends BookListAdapter {

	private List<BookTO> books;
	private Activity activity;
	private Context appContext;
	private LayoutInflater inflater;
	/**
	 * The dialog callback calls this without a null check, so it must be set before any dialog
	 * action completes.
	 */
	private ChangeListener favoritesListener;

	public MangaListAdapter(List<BookTO> books, Activity activity) {
		this.books = books;
		if (books == null) {
			this.books = new ArrayList<BookTO>();
		}
		this.appContext = activity.getApplicationContext();
		this.inflater = LayoutInflater.from(appContext);
		this.activity = activity;
	}

	public void setFavoritesListener(ChangeListener listener) {
		this.favoritesListener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		MangaListHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent, so the root's XML layout params are not applied; the
			// ListView supplies them.
			convertView = inflater.inflate(R.layout.favorites_manga_lv_item,
					null);
			holder = new MangaListHolder();
			holder.coverImage = (ImageView) convertView
					.findViewById(R.id.favoritesMangaListItemIV);
			holder.topText = (TextView) convertView
					.findViewById(R.id.favoritesMangaItemTop);
			holder.middleText = (TextView) convertView
					.findViewById(R.id.favoritesMangaItemMiddle);
			holder.bottomText = (TextView) convertView
					.findViewById(R.id.favoritesMangaItemBottom);
			holder.showDialogButton = (ImageView) convertView
					.findViewById(R.id.favoritesMangaShowAlertDialogIM);
			holder.updatesNotice = (TextView) convertView
					.findViewById(R.id.favorites_manga_list_item_updates_notice);
			convertView.setTag(holder);
		} else {
			holder = (MangaListHolder) convertView.getTag();
		}
		if (books.size() > 0) {
			final BookTO book = books.get(position);
			ImageLoaderHelper.getInstance().display(book.getImageUrl(),
					holder.coverImage, R.drawable.ic_img_loading_book);
			holder.topText.setText(book.getTitle());
			// The middle line shows the summary as plain text, with no emoji handling.
			holder.middleText.setText(book.getSummary());

			Integer updatesCount = UnreadCountHelper.getUnreadCount(appContext,
					book.getType(), book.getId());
			// A count above zero is shown as the badge text. Otherwise the badge is INVISIBLE,
			// which keeps its space in the row.
			if (updatesCount > 0) {
				holder.updatesNotice.setVisibility(View.VISIBLE);
				holder.updatesNotice.setText("" + updatesCount);
			} else {
				holder.updatesNotice.setVisibility(View.INVISIBLE);
			}
			// A null keyword leaves only the related label. Otherwise the keyword is appended with
			// no separator added here.
			String bottomStr = appContext.getString(R.string.related)
					+ (book.getKeyword() == null ? "" : book.getKeyword());
			holder.bottomText.setText(bottomStr);
			// Reassigned on every bind because rows are recycled and the handler captures this
			// row's book.
			holder.showDialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ItemActionDialog alertDialog = new ItemActionDialog(activity, book);
					alertDialog.setCallback(new ItemActionDialog.ActionCallback() {
						@Override
						public void onAction() {
							favoritesListener.onChanged();
						}
					});

					// Besides the delete row and its divider, this dialog also shows the chapters
					// row and the title divider.
					alertDialog.chaptersView.setVisibility(View.VISIBLE);
					alertDialog.titleDivider.setVisibility(View.VISIBLE);
					alertDialog.deleteView.setVisibility(View.VISIBLE);
					alertDialog.downloadDivider.setVisibility(View.VISIBLE);
				}
			});
		}
		return convertView;
	}

	/**
	 * View holder stored as the row tag, so findViewById runs once per inflated row.
	 */
	class MangaListHolder {
		ImageView coverImage = null;
		TextView topText = null;
		TextView middleText = null;
		TextView bottomText = null;
		ImageView showDialogButton = null;
		TextView updatesNotice = null;
	}
}
