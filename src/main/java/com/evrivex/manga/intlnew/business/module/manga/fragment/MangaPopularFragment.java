/*
 * Lists popular manga in a three-column paged grid built on BaseRecyclerViewFragment. prepareData
 * requests the first page with caching and later pages directly, and both answer through the
 * callback from getCallback. That callback appends one AppLovin native ad entry to each non-empty
 * page before passing it to notifyDataChange, and processData then replaces the adapter contents
 * for page 1 or appends for later pages. After data arrives, a share prompt may appear once. Item
 * taps open either the ad's click URL or the manga's DetailActivity, and setActivity must be
 * called first because the requests, ads and dialog all use that activity.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.adapter.BaseRecyclerAdapter;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.fragment.BaseRecyclerViewFragment;
import com.evrivex.manga.intlnew.business.base.to.ApplovinTO;
import com.evrivex.manga.intlnew.business.cache.keys.CacheKeys;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivity;
import com.evrivex.manga.intlnew.business.module.manga.adapter.MangaStaggerAdapter;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.custom.recyclerview.RefreshRecyclerView;
import com.evrivex.manga.intlnew.custom.share.CustomSharePanel;
import com.evrivex.manga.intlnew.custom.share.ShareContent;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.usertools.DataCallback;

import java.util.ArrayList;
import java.util.List;

public class MangaPopularFragment extends
		BaseRecyclerViewFragment<JsonTO> {
	protected int columnCount = 3;
	protected MangaActivity activity;
	MangaStaggerAdapter popularAdapter;
	boolean imagesPaused = false;
	protected Dialog shareDialog;

	@Override
	protected View headView() {
		// No header row is added above the grid.
		return null;
	}

	public void setActivity(MangaActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void prepareData(DataCallback<JsonTO> callback) {
		// Page 1 goes through fetchData with the mangaPop cache key; later pages use requestData
		// with the page number appended to the path, so page 3 ends in "/3", and they pass no
		// cache key.
		if (pageNumber == 1) {
			new RetrieveDataService(activity, callback).fetchData("http://b.comicapi.example/mangaapi/android/manga/hotManga" + BaseApplication.getInstance().getSitePath(),
					"0", CacheKeys.mangaPop, CacheKeys.trueFlag);
		} else {
			new RetrieveDataService(activity, callback).requestData("http://b.comicapi.example/mangaapi/android/manga/hotManga"
					+ BaseApplication.getInstance().getSitePath() + "/" + pageNumber, "0");
		}
	}

	@Override
	protected DataCallback getCallback() {
		return new DataCallback<JsonTO>() {

			@Override
			public void notifyData(JsonTO object) {
				handleData(object);
			}

			private void handleData(JsonTO dataTO) {
				// The children are copied into a new list and the ad, if any, is added at its end,
				// so it becomes the last cell of each non-empty page; an empty or missing child
				// list is passed on unchanged.
				List<JsonTO> children = dataTO.getChild();
				if (children != null && !children.isEmpty()) {
					List<JsonTO> newChildren = new ArrayList<JsonTO>();
					newChildren.addAll(children);
					ApplovinTO ad = AdvertManager.getListNativeAd(activity);
					if (ad != null) {
						// The ad travels in JsonTO fields: title as title, call-to-action text in
						// author, click URL in keyword and impression tracking URL in summary,
						// with type "applovin" marking it for onViewItemClick.
						JsonTO adJson = new JsonTO();
						adJson.setImageUrl(ad.imageUrl);
						adJson.setTitle(ad.title);
						adJson.setAuthor(ad.ctaText);
						adJson.setType("applovin");
						adJson.setKeyword(ad.clickUrl);
						adJson.setSummary(ad.impressionTrackingUrl);
						newChildren.add(adJson);
					}
					dataTO.setChild(newChildren);
				}
				notifyDataChange(dataTO);
				
				// The prompt needs the show flag still true and an enter count above 1, so a count
				// of 2 qualifies and 1 does not; the flag is cleared only after showIsShareDialog
				// returns, so a throw leaves it set for a later load.
				boolean isShowShareDialog = (Boolean)SharedPrefs.getDefaultPreference(activity,PrefKeys.KEY_POPUP_SHARE_SHOW, true);
				int enterCount = (Integer)SharedPrefs.getDefaultPreference(activity,PrefKeys.KEY_ENTER_COUNT, 0);
				if(enterCount>1&&isShowShareDialog){
					try {
						showIsShareDialog();
						SharedPrefs.putDefaultPreference(activity,PrefKeys.KEY_POPUP_SHARE_SHOW, false);
					} catch (Throwable e) {
					}
				}
			}

			@Override
			public void onRequestFailed(Exception e) {
				onRequestFailedProcess(e);
			}

		};
	}

	@SuppressLint("InflateParams")
	private void showIsShareDialog() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.alert_dialog, null);
		TextView tTitle = (TextView) layout.findViewById(R.id.alertDialogTitle);
		TextView tContent = (TextView) layout.findViewById(R.id.alertDialogcontent);
		TextView textCutOut = (TextView) layout.findViewById(R.id.alertDialogNo);
		TextView textToSource = (TextView) layout.findViewById(R.id.alertDialogYes);
		tTitle.setText(getString(R.string.share_app));
		tContent.setText(getString(R.string.share_dialog_content));
		textCutOut.setText(getString(R.string.dialogNegativeButton));
		textToSource.setText(getString(R.string.share_name));
		textCutOut.setOnClickListener(dialogClickListener);
		textToSource.setOnClickListener(dialogClickListener);
		// The dialog is kept in shareDialog so the button listener can dismiss it, and touches
		// outside it do not cancel it.
		shareDialog = new Dialog(activity, R.style.dialog);
		shareDialog.setContentView(layout);
		shareDialog.show();
		shareDialog.setCanceledOnTouchOutside(false);
	}
	
	private View.OnClickListener dialogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons dismiss the dialog; only the Yes button goes on to open the share
			// panel.
			switch (v.getId()) {
			case R.id.alertDialogNo:
				shareDialog.dismiss();
				break;
			case R.id.alertDialogYes:
				shareDialog.dismiss();
				share();
				break;
			}
		}
	};
	
	private void share() {
		// Shares a link to the app in normal panel mode, with the title, description, URL and icon
		// taken from string resources.
		ShareContent content = new ShareContent();
		content.setPanelMode(ShareContent.SharePanelMode.Normal);
		content.setContentMode(ShareContent.ShareContentMode.link);
		content.setTitle(getString(R.string.share_app_content_title));
		content.setDescription(getString(R.string.share_app_content_description));
		content.setLink(getString(R.string.share_app_content_url));
		content.setImageUrl(getString(R.string.share_app_imageurl_icon));
		new CustomSharePanel(activity, activity, content, R.string.share_app, null).show();
	}
	
	@Override
	protected int processData(JsonTO object) {
		// Returns -1 for a null or empty page and otherwise the item count, for example 20 for a
		// page of 20; page 1 replaces the adapter data and later pages append to it.
		int count = -1;
		if (object != null && object.getChild() != null && object.getChild().size() > 0) {
			count = object.getChild().size();
			if (pageNumber == 1) {
				adapter.setData(object.getChild());
			} else {
				adapter.appendData(object.getChild());
			}
		}
		return count;
	}

	@Override
	protected RecyclerView.LayoutManager getLayoutManager() {
		// columnCount sets the span count, which is 3 by default.
		return new GridLayoutManager(activity, columnCount);
	}

	@Override
	protected BaseRecyclerAdapter<JsonTO> getAdapter() {
		// The adapter is kept in popularAdapter so onViewItemClick can read the item at a tapped
		// position.
		popularAdapter = new MangaStaggerAdapter(getActivity());
		return popularAdapter;
	}
	
	@Override
	protected void setRefreshRecyclerView(RefreshRecyclerView recyclerView) {
		AnalyticsReporter.reportAction(activity, "page", "popular", 1, "read");
		//setting cache item view number wanted
		recyclerView.setItemViewCacheSize(8);
		recyclerView.a(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// imagesPaused makes the image loader pause once when scrolling starts and resume
				// once when scrolling goes idle, rather than on every state change; any state
				// other than idle counts as scrolling.
				switch (newState) {
					case RecyclerView.SCROLL_STATE_SETTLING:
						if (!imagesPaused) {
							imagesPaused = true;
							ImageLoaderHelper.getInstance().pauseLoading();
						}
						break;
					case RecyclerView.SCROLL_STATE_DRAGGING:
						if (!imagesPaused) {
							imagesPaused = true;
							ImageLoaderHelper.getInstance().pauseLoading();
						}
						break;
					case RecyclerView.SCROLL_STATE_IDLE:
						if (imagesPaused) {
							ImageLoaderHelper.getInstance().resumeLoading();
							imagesPaused = false;
						}
						break;
					default :
						if (!imagesPaused) {
							imagesPaused = true;
							ImageLoaderHelper.getInstance().pauseLoading();
						}
						break;
				}

			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		});
	}
	
	@Override
	protected String retrieveUrl() {
		// Returns an empty string, since prepareData builds its own URLs.
		return "";
	}

	@Override
	protected void onViewItemClick(RecyclerView.ViewHolder viewholder, int position) {
		// Ad entries are recognised by type "applovin" in any letter case and open the click URL
		// stored in keyword; other entries open DetailActivity with the id, the type and, when
		// present, the first child's position as the latest chapter.
		JsonTO item = popularAdapter.getItems().get(position);
		if ("applovin".equalsIgnoreCase(item.getType())) {
			AppLovinSdkUtils.openUrl(activity, item.getKeyword(), AppLovinSdk.getInstance(activity));
		} else {
			Bundle bundle = new Bundle();
			bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, item.getId());
			bundle.putString(ExtraKeys.EXTRA_TYPE, item.getType());
			if (null != item.getChild() && item.getChild().size() > 0) {
				bundle.putString(ExtraKeys.EXTRA_LATEST_UPDATE_CHAPTER, item
						.getChild().get(0).getPosition());
			}
			Intent intent = new Intent(activity, DetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

}
