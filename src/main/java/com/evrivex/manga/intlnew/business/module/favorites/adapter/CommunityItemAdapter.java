/*
 * Binds community posts, held as BookTO records, to list rows. Each row shows an avatar, the
 * author, a title and summary passed through EmojiManager, a group heading and up to three
 * attached images. The constructor loads the group-title map once and opens the favorites store.
 * getView then queries that store for each row's image records by book ID and builds the image
 * grid in code. A tap on any image is passed to the item listener with the row position. The
 * overflow button opens an action dialog whose completion is passed to the optional change
 * listener.
 */
package com.evrivex.manga.intlnew.business.module.favorites.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.util.CustomImageView;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.custom.RoundImageView;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * Description: Community list view content Adapter
 * <p>
 * 
 */
public class CommunityItemAdapter extends BaseAdapter {

	/**
	 * Application context used for inflation, resources, new image views and the favorites store;
	 * the activity is kept separately for the dialog.
	 */
	private Context appContext;
	/**
	 * Current rows. setBooks replaces this list by reference, and getBooks returns this same list.
	 */
	private List<BookTO> books = new ArrayList<BookTO>();
	/**
	 * Receives image taps as handleEvent(1, position). The click handlers call it without a null
	 * check, so it must be set before any image is tapped.
	 */
	private ModuleEventHandler itemListener;
	/**
	 * Optional; told after an action in the item dialog completes, and skipped when null.
	 */
	private ChangeListener favoritesListener;
	private LayoutInflater inflater;
	/**
	 * Activity passed to ItemActionDialog and used for the dialog's label string.
	 */
	private Activity activity;
	/**
	 * Local store queried in getView for the image records attached to each post.
	 */
	private FavoritesManager favoritesDao;
	/**
	 * Group-title map fetched once in the constructor and passed to resolveGroupTitle for every
	 * row.
	 */
	private Map<String, String> chapterMap;

	public CommunityItemAdapter(Activity activity, List<BookTO> books) {
		this.appContext = activity.getApplicationContext();
		this.books = books;
		this.inflater = LayoutInflater.from(appContext);
		this.activity = activity;
		this.favoritesDao = new FavoritesManagerImpl(appContext);
		this.chapterMap = CommunityHandler.getInstance().getGroupTitles(
				appContext);
	}

	public void setItemListener(ModuleEventHandler itemListener) {
		this.itemListener = itemListener;
	}

	/**
	 * Replaces the list by reference and redraws. A null list is accepted, since getCount reports
	 * 0 for it.
	 */
	public void setBooks(List<BookTO> books) {
		this.books = books;
		notifyDataSetChanged();
	}

	public void setFavoritesListener(ChangeListener listener) {
		this.favoritesListener = listener;
	}

	public ChangeListener getFavoritesListener() {
		return favoritesListener;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommunityItemHolder holder = null;
		// Child views are looked up only for a freshly inflated row; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_home_community_item,
					parent, false);
			holder = new CommunityItemHolder();
			holder.authorView = (TextView) convertView
					.findViewById(R.id.tv_user_home_community_item_name);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tv_user_home_community_item_time);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_user_home_community_item_title);
			holder.summaryView = (TextView) convertView
					.findViewById(R.id.tv_user_home_community_item_context);
			holder.commentView = (TextView) convertView
					.findViewById(R.id.tv_user_home_community_item_comment);
			holder.profileImage = (RoundImageView) convertView
					.findViewById(R.id.riv_user_home_community_item_profile);
			holder.imagesLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_user_home_community_imgs);
			holder.showDialogButton = (ImageView) convertView
					.findViewById(R.id.iv_user_home_community_show_dialogIM);
			holder.otherLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_user_home_community_item_other);
			holder.dividerView = (View) convertView
					.findViewById(R.id.v_user_home_community_item_divider);
			holder.groupByView = (TextView) convertView
					.findViewById(R.id.community_groupBy);
			// Time, extra actions and divider stay hidden in this list, so the time text set below
			// never shows; the dialog button is always shown.
			holder.timeView.setVisibility(View.GONE);
			holder.otherLayout.setVisibility(View.GONE);
			holder.dividerView.setVisibility(View.GONE);
			holder.showDialogButton.setVisibility(View.VISIBLE);

			convertView.setTag(holder);
		} else {
			holder = (CommunityItemHolder) convertView.getTag();
		}
		// getCount is 0 for an empty list, so rows are only requested while books has entries.
		if (books.size() > 0) {
			final BookTO book = books.get(position);
			ImageLoaderHelper.getInstance().displayWithFallback(
					book.getImageUrl(), holder.profileImage,
					R.drawable.avatar);
			holder.authorView.setText(book.getAuthor());
			holder.timeView.setText(book.getWhen_created());
			// A null or empty title hides the title line; otherwise the text is turned into a
			// SpannableString through EmojiManager.
			if(!TextUtils.isEmpty(book.getTitle())) {
				holder.titleView.setVisibility(View.VISIBLE);
				SpannableString spannedTitle = EmojiManager
						.getInstance().toSpannable(appContext,
								book.getTitle());
				holder.titleView.setText(spannedTitle);
			} else {
				holder.titleView.setVisibility(View.GONE);
			}
			
			// The summary always goes through EmojiManager, even when the title is hidden.
			SpannableString spanned = EmojiManager
					.getInstance().toSpannable(appContext,
							book.getSummary());
			holder.summaryView.setText(spanned);

			// With a latest-chapter value, the heading is resolved against chapterMap; without
			// one, it falls back to the manga discussion title.
			if (book.getLatestUpdatedChapter() != null) {
				holder.groupByView.setText(CommunityHandler.getInstance()
						.resolveGroupTitle(chapterMap, book.getLatestUpdatedChapter()));
			} else {
				holder.groupByView.setText(appContext.getResources().getString(
						R.string.group_manga_discussion_title));
			}

			// Image records are matched on the image type constant and this post's book ID. This
			// query runs on every bind, including for recycled rows.
			List<BookTO> images = favoritesDao.query(null, "TYPE=? and BOOK_ID=?", new String[] {AppConfig.imageType, book.getBookID()}, null, null, null, null);
			if (null != images && images.size() > 0) {
				// Cleared first because a recycled row still holds the previous post's image
				// views.
				holder.imagesLayout.removeAllViews();
				holder.imagesLayout.setVisibility(View.VISIBLE);

				// at most two columns; a third image is stacked under the second
				int count = images.size();
				// At most two passes do work: i == 0 builds the first column and i == 1 builds the
				// second, which also adds the image at index 2. Records past index 2 are not
				// shown.
				for (int i = 0; i < count; i++) {
					if (i >= 3) {
						break;
					}

					if (i == 2) {
						break;
					}

					String imageUrl = images.get(i).getImageUrl();
					LinearLayout postsImagesLayout = new LinearLayout(
							appContext);
					postsImagesLayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout postsImagesLayout2 = null;
					LayoutParams params = null;
					LayoutParams params2 = null;
					LayoutParams params3 = null;
					final int position2 = position;

					CustomImageView itemImage = new CustomImageView(appContext);

					// Sizes come from screenWidth - 20 with integer division by 6. With
					// screenWidth 1080: 1060 / 6 = 176, so a lone image is 1060 x 699 (176*4-5)
					// and the first of several is 699 x 699.
					if (i == 0 && count == 1) {
						params = new LinearLayout.LayoutParams(
								BaseActivity.screenWidth - 20,
								(BaseActivity.screenWidth - 20) / 6 * 4 - 5);
						params3 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
					} else {
						postsImagesLayout2 = new LinearLayout(appContext);
						postsImagesLayout2
								.setOrientation(LinearLayout.VERTICAL);
						// The first image of a multi-image post takes four sixths of the width;
						// the second column gets two sixths, 347 x 347 in the 1080 example.
						// params3 later sizes a GIF wrapper to the same column width.
						if (i == 0 && count > 1) {
							params = new LinearLayout.LayoutParams(
									(BaseActivity.screenWidth - 20) / 6 * 4 - 5,
									(BaseActivity.screenWidth - 20) / 6 * 4 - 5);
							params3 = new LinearLayout.LayoutParams(
									(BaseActivity.screenWidth - 20) / 6 * 4 - 5,
									LinearLayout.LayoutParams.WRAP_CONTENT);
						} else {
							params = new LinearLayout.LayoutParams(
									(BaseActivity.screenWidth - 20) / 6 * 2 - 5,
									(BaseActivity.screenWidth - 20) / 6 * 2 - 5);
							params3 = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
						}
					}
					// The 5-pixel right margin separates the columns.
					params.setMargins(0, 0, 5, 0);
					itemImage.setLayoutParams(params);
					itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Every image in a row reports the same row position, not which image was
					// tapped.
					itemImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							itemListener.handleEvent(1, position2);
						}
					});
					ImageLoaderHelper.getInstance().display(imageUrl, itemImage, R.drawable.ic_img_loading_book,
							R.drawable.ic_no_image);
					// A URL containing .gif is wrapped in a RelativeLayout so the GIF badge can
					// sit at the bottom-right over the image. The wrapper takes params3 with the
					// same 5 right margin.
					if (imageUrl.contains(".gif")) {
						RelativeLayout gifRelativeLayout = new RelativeLayout(
								appContext);
						params3.setMargins(0, 0, 5, 0);
						gifRelativeLayout.setLayoutParams(params3);
						gifRelativeLayout.addView(itemImage);

						CustomImageView gifImageView = new CustomImageView(
								appContext);
						gifImageView
								.setImageResource(R.drawable.community_gif);
						RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						gifParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
								RelativeLayout.TRUE);
						gifParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
								RelativeLayout.TRUE);
						gifRelativeLayout.addView(gifImageView, gifParams);

						// A lone image goes into postsImagesLayout. With several images, each
						// column's content goes into postsImagesLayout2.
						if (i == 0 && count == 1) {
							postsImagesLayout.addView(gifRelativeLayout);
						} else {
							postsImagesLayout2.addView(gifRelativeLayout);
						}
					} else {
						if (i == 0 && count == 1) {
							postsImagesLayout.addView(itemImage);
						} else {
							postsImagesLayout2.addView(itemImage);
						}
					}

					// On the second pass of a post with three or more images, the image at index 2
					// is stacked under the second. Two 347 squares plus the 5 top margin give 699,
					// the first image's height in the 1080 example.
					if (i == 1 && count > 2) {

						String imageUrl2 = images.get(2).getImageUrl();
						CustomImageView itemImage2 = new CustomImageView(
								appContext);
						params2 = new LinearLayout.LayoutParams(
								(BaseActivity.screenWidth - 20) / 6 * 2 - 5,
								(BaseActivity.screenWidth - 20) / 6 * 2 - 5);
						params2.setMargins(0, 5, 0, 0);
						itemImage2.setLayoutParams(params2);
						itemImage2
								.setScaleType(ImageView.ScaleType.CENTER_CROP);
						itemImage2.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								itemListener.handleEvent(1, position2);
							}
						});
						ImageLoaderHelper.getInstance().display(imageUrl2, itemImage2, R.drawable.ic_img_loading_book,
								R.drawable.ic_no_image);
						if (imageUrl2.contains(".gif")) {
							RelativeLayout gifRelativeLayout = new RelativeLayout(
									appContext);
							RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							gifParams.addRule(
									RelativeLayout.ALIGN_PARENT_BOTTOM,
									RelativeLayout.TRUE);
							gifParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
									RelativeLayout.TRUE);

							// For a GIF, the wrapper gets new params spanning the column width,
							// with the 5 top margin.
							params2 = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params2.setMargins(0, 5, 0, 0);
							gifRelativeLayout.setLayoutParams(params2);
							gifRelativeLayout.addView(itemImage2);

							CustomImageView gifImageView = new CustomImageView(
									appContext);
							gifImageView
									.setImageResource(R.drawable.community_gif);
							gifRelativeLayout.addView(gifImageView, gifParams);

							postsImagesLayout2.addView(gifRelativeLayout);
						} else {
							postsImagesLayout2.addView(itemImage2);
						}
					}
					// postsImagesLayout is added on every pass; postsImagesLayout2 exists only
					// when the post has more than one image.
					holder.imagesLayout.addView(postsImagesLayout);
					if (null != postsImagesLayout2) {
						holder.imagesLayout.addView(postsImagesLayout2);
					}
				}
			} else {
				// With no image records the grid is hidden, along with any old children a recycled
				// row still holds.
				holder.imagesLayout.setVisibility(View.GONE);
			}
			// Reassigned on every bind because rows are recycled and the handler captures this
			// row's book.
			holder.showDialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog gets the post and the topic label. When an action completes, the
					// change listener is told if one is set.
					ItemActionDialog alertDialog = new ItemActionDialog(activity, book, 
                            activity.getString(R.string.topic_capital));
                    alertDialog.setCallback(new ItemActionDialog.ActionCallback() {
                        @Override
                        public void onAction() {
                            if (null != favoritesListener) {
                                favoritesListener.onChanged();
                            }
                        }
                    });

                    // The delete row and its divider are made visible after the dialog is built.
                    alertDialog.deleteView.setVisibility(View.VISIBLE);
                    alertDialog.downloadDivider.setVisibility(View.VISIBLE);
				}
			});
		}
		return convertView;
	}

	/**
	 * get books
	 * 
	 * @return the books
	 */
	public List<BookTO> getBooks() {
		// Returns the adapter's own list; changes made to it appear only after
		// notifyDataSetChanged.
		return books;
	}

	/**
	 * View holder kept in the row tag, so findViewById runs once per inflated row.
	 */
	class CommunityItemHolder {
		TextView authorView = null;
		TextView timeView = null;
		TextView titleView = null;
		TextView summaryView = null;
		TextView commentView = null;
		RoundImageView profileImage = null;
		LinearLayout imagesLayout = null;
		LinearLayout otherLayout = null;
		View dividerView = null;
		ImageView showDialogButton = null;
		TextView groupByView = null;
	}
}
