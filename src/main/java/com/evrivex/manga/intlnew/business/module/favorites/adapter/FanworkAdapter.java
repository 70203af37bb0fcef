/*
 * Binds fan-work entries to rows with a title, a picture taken from the entry's HTML summary, and
 * an overflow button. On each bind, getView splits the summary on <br> and finds <img> tags in the
 * second piece. It cuts the first tag's URL out and loads it through ImageLoaderHelper. The button
 * opens ItemActionDialog, and a completed action is passed to the optional change listener.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FanworkAdapter extends BaseAdapter {
	
	/**
	 * Rows, replaced by reference in setBooks. A null list gives a count of 0.
	 */
	private List<BookTO> books = new ArrayList<BookTO>();
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Optional; when null, completed dialog actions are not reported.
	 */
	private ChangeListener favoritesListener;
	private Context appContext;

	public FanworkAdapter(Activity activity, List<BookTO> books) {
		this.appContext = activity.getApplicationContext();
		this.books = books;
		this.inflater = LayoutInflater.from(appContext);
		this.activity = activity;
	}
	
	public void setBooks(List<BookTO> books) {
		this.books = books;
		notifyDataSetChanged();
	}
	
	public void setFavoritesListener(ChangeListener favoritesListener) {
		this.favoritesListener = favoritesListener;
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the position as the view type. getViewTypeCount is not overridden, so there is one
	 * type and a row view can still be reused for any position.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return null == books ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FanworkItemHolder holder = null;
		// Child views are looked up once per inflated row and kept in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.favorites_fanwork_content_lv_item, parent, false);
			holder = new FanworkItemHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.fanworkContentTitle);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.fanworkContentImg);
			holder.showDialogButton = (ImageView) convertView
					.findViewById(R.id.favoritesFanworkShowAlertDialogIM);
			convertView.setTag(holder);
		} else {
			holder = (FanworkItemHolder) convertView.getTag();
		}
		if (books.size() > 0) {
			final BookTO book = books.get(position);
			holder.titleView.setText(book.getTitle());
			String convertStr = book.getSummary();
			// Cleared first, so a recycled row shows no stale picture while the new one loads or
			// when the summary has none.
			holder.imageView.setImageDrawable(null);
			if (null != convertStr) {
				// the image source is taken from the first <img> tag after the first <br>
				String[] imageStr = convertStr.split("<br>");
				List<String> imageRex = new ArrayList<String>();
				// Non-greedy DOTALL match of each whole <img ...> tag. m.group() keeps the full
				// tag, not just the captured src.
				Pattern p = Pattern.compile("<img.*?src=\"(.*?)\".*?>",
						Pattern.DOTALL);
				// With no <br>, split returns one piece and nothing is loaded; text after a second
				// <br> is not searched.
				if (imageStr.length > 1) {
					Matcher m = p.matcher(imageStr[1]);
					while (m.find()) {
						imageRex.add(m.group());
					}

					// The URL is cut from just after src=" up to the last "\" alt=". Without an
					// alt attribute, it is cut up to the quote that closes src.
					if (!imageRex.isEmpty()) {
						// Example: for the tag <img src="x.jpg" alt="y">, src=" starts at 5, so
						// startIndex is 10. The last " alt= is at 15, so the substring is x.jpg.
						int startIndex = imageRex.get(0).indexOf("src=\"") + 5;
						int endIndex = imageRex.get(0).lastIndexOf("\" alt=");
						if (endIndex < 0) {
							endIndex = imageRex.get(0).indexOf("\"", startIndex);
						}
						ImageLoaderHelper.getInstance().display(imageRex.get(0)
								.substring(startIndex, endIndex), holder.imageView);
					}
				}
			}
			// Reassigned on every bind because rows are recycled and the handler captures this
			// row's book.
			holder.showDialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Built without a label string. The delete row and its divider are shown
					// afterwards.
					ItemActionDialog alertDialog = new ItemActionDialog(activity, book);
                    alertDialog.setCallback(new ItemActionDialog.ActionCallback() {
                        @Override
                        public void onAction() {
                            if (null != favoritesListener) {
                                favoritesListener.onChanged();
                            }
                        }
                    });

                    alertDialog.deleteView.setVisibility(View.VISIBLE);
                    alertDialog.downloadDivider.setVisibility(View.VISIBLE);
				}
			});
		}
		return convertView;
	}

	/**
	 * View holder stored as the row tag.
	 */
	class FanworkItemHolder {
		TextView titleView = null;
		ImageView imageView = null;
		ImageView showDialogButton = null;
	}

}
