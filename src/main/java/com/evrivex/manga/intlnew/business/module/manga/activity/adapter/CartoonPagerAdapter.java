/*
 * Supplies the pages of a manga reader pager. Each page key is looked up in a shared path map. If
 * the image file is ready, bindItem decodes it into a PhotoView, or shows it in a WebView when it
 * is long or large. If the key is pending, BitmapLoadTask polls for the file. Otherwise a
 * SimplePageLoader is queued on the scheduler. When there is network and an advert is returned, a
 * null key is inserted as an advert page. Page views are cached by position and reused once
 * destroyItem clears their loaded flag. destroy() stops loading and recycles the cached bitmaps.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.to.AdvertInfo;
import com.evrivex.manga.intlnew.business.base.to.ImageInfo;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonPictureActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.SwipePageListener;
import com.evrivex.manga.intlnew.business.module.manga.cache.PageFetcher;
import com.evrivex.manga.intlnew.business.module.manga.cache.SimpleLoadScheduler;
import com.evrivex.manga.intlnew.business.module.manga.cache.SimplePageLoader;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Page views stay attached to the container after destroyItem; a later instantiateItem takes one
 * back from viewCache and rebinds it instead of inflating a new one.
 */
public class CartoonPagerAdapter extends PagerAdapter {

	@SuppressWarnings("unused")
	public class ViewHolder {
		/**
		 * Index the view is currently bound to; BitmapLoadTask compares it with its own index to
		 * detect that the view was rebound meanwhile.
		 */
		public int position;
		// 查看大图
		public PhotoView photoView = null;
		// 加载进度
		public LinearLayout progressBar = null;
		// 漫画webview
		public WebView webView = null;
		// 广告webview
		public WebView advertWebView = null;
		// 是否已加载
		public boolean loaded = false;
		// 无法显示时的提示
		public ViewGroup failContainer;

		/**
		 * Text of the fail container; the part naming the search is made clickable once in
		 * instantiateItem.
		 */
		private TextView searchSourcesText = null;

	}

	/** 上下文 */
	private Context context;
	/** 看漫画activity */
	private CartoonPictureActivity activity;
	/** 页面 */
	private List<String> pageKeys;
	/** 保存漫画图片路径 */
	private Map<String, String> pathMap;
	/** 正在加载的页面 */
	private List<String> pendingKeys = new ArrayList<String>();
	/** view缓存 */
	private Map<String, View> viewCache = new HashMap<String, View>();
	/** 加载页相关 */
	private SimpleLoadScheduler loader;
	/** 文件夹 */
	private String cacheDir;
	/** 重新加载时优先使用的key */
	private String altKey;
	/**
	 * Set only by destroy(); BitmapLoadTask checks it while polling and again before showing its
	 * result.
	 */
	boolean destroyed = false;
	/**
	 * Receives the events of the two fail-container links; it is dereferenced without a null
	 * check, so it must be set before those are clicked.
	 */
	private ModuleEventHandler listener;

	/** 点击广告 图片 */
	private AdvertInfo advert;
	/**
	 * Image picked at random for a "read" advert; when it is non-null, the constructor skips
	 * choosing a banner.
	 */
	private ImageInfo advertImage;
	/**
	 * Passed unchanged to SimplePageLoader and PageFetcher.
	 */
	private Map<String, String> extraMap;
	/**
	 * When true, the advert slot goes first, and taps past either end of the chapter switch
	 * chapters in the opposite direction.
	 */
	boolean reverseOrder = false;
	/**
	 * 1 when the advert page was inserted at index 0, so callers can shift page indices by it;
	 * otherwise 0.
	 */
	private int offset = 0;
	/** inmobi ad */
	private InMobiBanner bannerAd = null;
	/** google ad */
	private AdView googleAd = null;
	/** 广告图片 */
	private ImageView readAdImage = null;

	/**
	 * The pendingKeys and pathMap arguments are kept by reference and shared with the loaders,
	 * while the pageKeys argument is copied.
	 */
	public CartoonPagerAdapter(Context context, CartoonPictureActivity activity, List<String> pageKeys, Map<String, String> pathMap, List<String> pendingKeys, String cacheDir, String altKey, final boolean reverseOrder, Map<String, String> cartoonUrlMap) {
		this.context = context;
		// Copying means the advert null inserted below never shows up in the caller's list.
		this.pageKeys = new ArrayList<String>();
		this.pageKeys.addAll(pageKeys);
		this.pathMap = pathMap;
		this.activity = activity;
		this.pendingKeys = pendingKeys;
		// Page files go under the application's stored base directory, for example base + "/" +
		// cacheDir.
		this.cacheDir = BaseApplication.getInstance().getValidStoredValue() + "/" + cacheDir;
		this.altKey = altKey;
		this.reverseOrder = reverseOrder;
		this.extraMap = cartoonUrlMap;

		loader = new SimpleLoadScheduler();
		// Without network the scheduler is not started and no advert slot is added, so getCount
		// equals the original page count.
		if (NetworkChecker.isNetworkAvailable(context)) {
			// 只有在有网络的时候才添加广告
			loader.start();
			if (pageKeys != null && pageKeys.size() > 0) {
				// Any failure while fetching or preparing the advert is swallowed, so the adapter
				// still pages through the comic.
				try {
					advert = AdvertManager.getReadAdvert(context);
					if (advert != null) {
						if (reverseOrder) {// 广告放在第一页
							offset = 1;
							this.pageKeys.add(0, null);
						} else {// 否则放在最后一页
							this.pageKeys.add(null);
						}
						// For "read" adverts, only a percent of exactly -200 builds the clickable
						// image; any other value leaves readAdImage null, and bindItem then uses
						// advertWebView.
						if (advert.getType().equals("read")) {
							advertImage = AdvertManager.pickRandomImage(advert.getAdvertImageUrlList());
							if (advert.getPersent().doubleValue() == -200) {
								readAdImage = AdvertManager.createClickableImage(context, advert, advertImage);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// A banner is chosen only when the advert has no picked image. The inmobi banner is chosen
		// only while ads are reported disabled; the google view has no such check. Any other title
		// leaves both null, and the advert page stays blank.
		if (advert != null && advertImage == null) {
			String adTitle = advert.getTitle();
			boolean isAdvertEnabled = AdvertManager.isAdsEnabled(context);
			if ("inmobi".equalsIgnoreCase(adTitle) && !isAdvertEnabled) {
				googleAd = null;
				bannerAd = AdvertManager.getInMobiBanner(context);
			} else if ("google".equalsIgnoreCase(adTitle)) {
				bannerAd = null;
				googleAd = AdvertManager.getAdMobView(context);
			}
		}
	}

	public void setListener(ModuleEventHandler listener) {
		this.listener = listener;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Stops the scheduler and sets destroyed so that pending BitmapLoadTasks stop. It then
	 * recycles the bitmaps and clears the WebViews of every cached page view.
	 */
	public void destroy() {
		if (loader != null) {
			loader.stop();
		}
		destroyed = true;
		if (!viewCache.isEmpty()) {
			Collection<View> views = viewCache.values();
			for (View view : views) {
				recycleView(view);
			}
		}
		// With the cache cleared, any later instantiateItem inflates fresh views.
		viewCache.clear();
		bannerAd = null;
		googleAd = null;
	}

	@Override
	public int getCount() {
		return pageKeys.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	@Override
	public void startUpdate(View view) {

	}

	/**
	 * Recycles the shown bitmap, so the holder's PhotoView must not draw it again. This runs on
	 * destroy and on each reused view before it is rebound.
	 */
	private void recycleView(View view) {
		if (view != null && view.getTag() != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			BitmapDrawable drawable = (BitmapDrawable) holder.photoView.getDrawable();
			if (drawable != null && drawable.getBitmap() != null) {
				drawable.getBitmap().recycle();
				holder.photoView.setImageBitmap(null);
				holder.photoView.invalidate();
			}
			if (holder.webView != null) {
				WebViewUtils.clearWebView(holder.webView);
				holder.webView.invalidate();
			}
		}
	}

	/**
	 * Does not remove the view from the container; clearing loaded only makes it available to
	 * findRecycledKey.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object != null) {
			ViewHolder holder = (ViewHolder) ((View) object).getTag();
			if (holder != null) {
				holder.loaded = false;
			}
		}
	}

	/**
	 * 是否是长图
	 */
	private boolean isLongImage(float width, float height) {
		float imagScale = height / width;
		float phoneScale = ((float) BaseActivity.screenHeight) / ((float) BaseActivity.screenWidth);

		return imagScale / phoneScale >= 2;
	}

	/**
	 * Returns the first unloaded holder's position as a string. It matches that view's cache key
	 * because both are set to the same position in instantiateItem. HashMap order is unspecified,
	 * so any unloaded view may be picked. Null means every cached view is in use.
	 */
	private String findRecycledKey() {
		Collection<View> views = viewCache.values();
		for (View view : views) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null && !holder.loaded) {
				return "" + holder.position;
			}
		}
		return null;
	}

	/**
	 * Hides every child first, so a reused view shows nothing from its previous page. A null or
	 * empty key is the advert slot; any other key takes one of three routes depending on whether
	 * its file path is known or pending.
	 */
	private void bindItem(final int position, final ViewHolder holder, final View view) {

		String pageKey = pageKeys.get(position);

		holder.webView.setVisibility(View.GONE);
		holder.webView.invalidate();

		holder.photoView.setVisibility(View.GONE);
		holder.photoView.setImageBitmap(null);
		holder.photoView.setImageDrawable(null);
		holder.failContainer.setVisibility(View.GONE);
		holder.photoView.invalidate();
		holder.advertWebView.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(pageKey)) {
			holder.progressBar.setVisibility(View.VISIBLE);
			// 普通的漫画页面
			String imagePath = pathMap.get(pageKey);
			if (imagePath != null && !"".equals(imagePath)) {
				try {
					// Reads only the bounds first, so that failure placeholders and long or large
					// images are routed without allocating a full bitmap.
					BitmapFactory.Options decodeBounds = ImageLoaderHelper.decodeBounds(imagePath);
					int h = decodeBounds.outHeight;
					int w = decodeBounds.outWidth;
					// 面积过小或宽高都为200时，认为是加载失败时的页面。
					if ((w * h < 10) || (w == 200 && h == 200)) {
						holder.progressBar.setVisibility(View.GONE);
						holder.failContainer.setVisibility(View.VISIBLE);
						return;
					} else if (isLongImage(w, h) || ImageLoaderHelper.isLargeImage(w, h)) {
						WebViewUtils.loadCartoonPicture(context, holder.webView, "file:///" + imagePath);
						holder.webView.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.GONE);
						// Flag the page as ready.
						DanmuManager.getInstance().markReady(pageKey);
						return;
					}
				} catch (Exception e) {
					Logger.error(e.getMessage(), e);
				}
				Bitmap bm = null;
				try {
					// An OutOfMemoryError leaves bm null, which shows the fail container.
					bm = ImageLoaderHelper.decodeFile(imagePath);
				} catch (java.lang.OutOfMemoryError e) {
					System.gc();
				}
				// The placeholder and size checks are repeated on the decoded bitmap's own
				// dimensions.
				if (bm != null) {
					float h = bm.getHeight();
					float w = bm.getWidth();
					if (w == 200 && h == 200) {
						holder.failContainer.setVisibility(View.VISIBLE);
					} else {
						boolean fileUrl = false;
						if (isLongImage(w, h) || ImageLoaderHelper.isLargeImage((int) w, (int) h)) {
							fileUrl = true;
						}

						if (h * w < 10) {
							holder.failContainer.setVisibility(View.VISIBLE);
						} else if (fileUrl) {
							// 长图改用webview显示
							bm.recycle();
							bm = null;
							WebViewUtils.loadCartoonPicture(context, holder.webView, "file:///" + imagePath);
							holder.webView.setVisibility(View.VISIBLE);
							// Flag the page as ready.
							DanmuManager.getInstance().markReady(pageKey);
						} else {
							holder.photoView.setImageBitmap(bm);
							holder.photoView.setVisibility(View.VISIBLE);

							// Toggling visibility on the next message-loop pass forces the
							// PhotoView to lay out and draw again after the bitmap was set.
							holder.photoView.post(new Runnable() {
								@Override
								public void run() {
									holder.photoView.setVisibility(View.GONE);
									holder.photoView.setVisibility(View.VISIBLE);
								}
							});
							// Flag the page as ready.
							DanmuManager.getInstance().markReady(pageKey);
						}
					}
				} else {
					holder.failContainer.setVisibility(View.VISIBLE);
				}
				// Covers every outcome of the ready-path branch: shown, placeholder or decode
				// failure.
				holder.progressBar.setVisibility(View.GONE);
				return;
			} else if (pendingKeys.contains(pageKey)) {
				BitmapLoadTask bmTask = new BitmapLoadTask(holder, position, pageKey);
				bmTask.execute();
				return;
			} else {
				// The loader is handed the holder, the position and the shared maps and lists, and
				// runs on this adapter's scheduler.
				SimplePageLoader pageLoader = new SimplePageLoader(this.activity, holder, position, pathMap, pendingKeys, cacheDir, pageKeys, extraMap);
				loader.enqueue(pageLoader);
				return;
			}
		}

		// Only the advert slot reaches this point; any error during advert binding is swallowed.
		try {
			if (advert != null) {
				holder.webView.setVisibility(View.GONE);
				holder.failContainer.setVisibility(View.GONE);
				holder.photoView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);

				if ("read".equalsIgnoreCase(advert.getType())) {
					// readAdImage is one shared view, so it is detached from its previous parent
					// before being added here; when it has no parent, the cast call throws and
					// that is ignored.
					if (readAdImage != null) {
						try {
							((RelativeLayout) readAdImage.getParent()).removeView(readAdImage);
						} catch (Exception e) {
						}
						((RelativeLayout) view).addView(readAdImage);
						ImageLoaderHelper.getInstance().display(advertImage.getImageUrl(), readAdImage, R.drawable.bg_ad_read, R.drawable.bg_ad_read);
					} else {
						holder.advertWebView.setVisibility(View.VISIBLE);
						// Scales the advertWebView height from the advert image's width and
						// height.
						int h = ImageLoaderHelper.calculateHeight(context, advertImage.getWidth(), advertImage.getHeigth());
						ViewGroup.LayoutParams layoutParams = holder.advertWebView.getLayoutParams();
						layoutParams.height = h;
						holder.advertWebView.setLayoutParams(layoutParams);
						holder.advertWebView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri content_url = Uri.parse(url);
								intent.setData(content_url);
								context.startActivity(intent);

								return true;
							}

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								super.onPageStarted(view, url, favicon);
								// Shows a placeholder background while the advert loads;
								// onPageFinished clears it with resource 0.
								holder.advertWebView.setBackgroundResource(R.drawable.bg_ad_read2);
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								holder.advertWebView.setBackgroundResource(0);
							}
						});

						WebViewUtils.loadAdvertList(context, holder.advertWebView, advertImage.getImageUrl(), advert.getAdvertUrl());
					}
				} else if (googleAd != null) {
					try {
						((RelativeLayout) googleAd.getParent()).removeView(googleAd);
					} catch (Exception e) {

					}
					// The add is posted to the view's queue, so it runs after the current bind
					// returns; failures such as a remaining parent are ignored.
					view.post(new Runnable() {
						public void run() {
							try {
								((RelativeLayout) view).addView(googleAd);
							} catch (Exception e) {
							}
						}
					});
				} else if (bannerAd != null) {
					try {
						((RelativeLayout) bannerAd.getParent()).removeView(bannerAd);
					} catch (Exception e) {
					}
					view.post(new Runnable() {
						public void run() {
							try {
								((RelativeLayout) view).addView(bannerAd);
							} catch (Exception e) {
							}
						}
					});
				}
			}
		} catch (Throwable e) {
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(ViewGroup container, final int position) {
		// pageKey is null for the advert slot and is still passed to the preload.
		String pageKey = pageKeys.get(position);

		DanmuManager.getInstance().preload(context, pageKey);

		String recycleKey = findRecycledKey();

		View view = null;
		if (recycleKey != null) {
			// The key was already built as a string, so the prefix only repeats it.
			view = viewCache.get("" + recycleKey);
			viewCache.remove(recycleKey);
		}

		final ViewHolder holder;
		// 获取view
		if (view == null) {
			// Inflated without a root, so it is added to the container by hand below; reused views
			// are not added again because they were never removed.
			view = LayoutInflater.from(context).inflate(R.layout.cartoon_content_item_vp, null);
			// 设置holder

			holder = new ViewHolder();
			holder.photoView = (PhotoView) view.findViewById(R.id.cartoonContentItemImg);

			// Stops the PhotoView's parent from intercepting touches, so pinch and drag reach the
			// PhotoView.
			holder.photoView.getParent().requestDisallowInterceptTouchEvent(true);
			holder.progressBar = (LinearLayout) view.findViewById(R.id.cartoonContentItemProgressBar);

			holder.webView = (WebView) view.findViewById(R.id.cartoonWebView);
			holder.webView.setVerticalScrollBarEnabled(false);
			holder.webView.setHorizontalScrollBarEnabled(false);
			WebSettings wvSettings = holder.webView.getSettings();
			wvSettings.setBuiltInZoomControls(true);
			wvSettings.setUseWideViewPort(true);
			wvSettings.setLoadWithOverviewMode(true);
			wvSettings.setSupportZoom(true);
			WebViewUtils.disableZoomControls(holder.webView);
			wvSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			wvSettings.setDefaultTextEncodingName("utf-8");
			holder.webView.setBackgroundColor(0);

			holder.photoView.setDragXY(0);
			holder.photoView.setScreenWidth(BaseActivity.screenWidth);
			holder.photoView.setScreenHeight(BaseActivity.screenHeight);

			holder.advertWebView = (WebView) view.findViewById(R.id.cartoonAdvertWebView);
			holder.advertWebView.setVerticalScrollBarEnabled(false);
			holder.advertWebView.setHorizontalScrollBarEnabled(false);
			wvSettings = holder.advertWebView.getSettings();
			wvSettings.setUseWideViewPort(true);
			wvSettings.setLoadWithOverviewMode(true);
			wvSettings.setSupportZoom(false);
			wvSettings.setBuiltInZoomControls(false);
			WebViewUtils.disableZoomControls(holder.advertWebView);
			wvSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			wvSettings.setDefaultTextEncodingName("utf-8");
			holder.advertWebView.setBackgroundColor(0);

			// Marks the view as in use until destroyItem clears the flag.
			holder.loaded = true;

			holder.failContainer = (ViewGroup) view.findViewById(R.id.cartoon_content_item_fail);

			holder.searchSourcesText = (TextView) view.findViewById(R.id.tv_click_search_sources);
			String clickSearchSourcesStr = context.getResources().getString(R.string.click_search_sources);
			SpannableString sp = new SpannableString(clickSearchSourcesStr);
			// Picks the substring to link by locale. The spans run from where that substring
			// starts to the end of the full string, and if it is absent the text keeps its plain
			// layout value.
			String searchStr = "en".equals(context.getResources().getConfiguration().locale.getLanguage()) ? context.getResources().getString(R.string.search_update_sources) : context
					.getResources().getString(R.string.search_other_sources);
			if (clickSearchSourcesStr.contains(searchStr)) {
				int start = clickSearchSourcesStr.indexOf(searchStr);
				int end = clickSearchSourcesStr.length();
				sp.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// 搜索其他源
						listener.handleEvent(1002, 0);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setUnderlineText(false);
					}
				}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.searchSourcesText.setText(sp);
				// Without a LinkMovementMethod, the ClickableSpan would not receive clicks.
				holder.searchSourcesText.setMovementMethod(new LinkMovementMethod());
			}

			view.setTag(holder);
			container.addView(view);
		} else {
			// A reused view may have shown the advert slot before, so every ad view is detached
			// from it; a cast failure is ignored.
			try {
				if (bannerAd != null) {
					((RelativeLayout) view).removeView(bannerAd);
				}
				if (googleAd != null) {
					((RelativeLayout) view).removeView(googleAd);
				}
				if (readAdImage != null) {
					((RelativeLayout) view).removeView(readAdImage);
				}
			} catch (Exception e) {
			}
			holder = (ViewHolder) view.getTag();
			holder.loaded = true;

			// Frees the previous page's bitmap and clears its WebView before the new page is
			// bound.
			recycleView(view);

			System.gc();
			view.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
		// The old cache key was removed above, so each view is stored under exactly one position.
		viewCache.put("" + position, view);
		
		holder.position = position;
		bindItem(position, holder, view);
		// 设置监听
		holder.photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View v, float x, float y) {
				int wight;
				if (activity.isLandscape) {
					wight = BaseActivity.screenHeight;
				} else {
					wight = BaseActivity.screenWidth;
				}

				boolean isMenuVisible = false;
				if (x > wight * 3 / 10 && x < wight * 7 / 10) {
					isMenuVisible = true;
				}

				if (isMenuVisible) {
					if (activity.getFlag() == false) {
						activity.showTopAndBottomBar();
					} else {
						activity.hiddenTopAndBottomBar();
					}

				} else {
					// 跳转到某页
					if (x < wight * 3 / 10 && x > 0) {

						activity.hideAllMenu();

						// Before the first page, the tap leaves the chapter; the reverse order
						// swaps which neighbouring chapter is loaded and whether it opens on its
						// first or last page.
						if ((position - 1) < 0) {

							activity.clearFlag();
							if (reverseOrder) {
								activity.loadFirstPage = true;
								activity.showNextChapter();
							} else {
								activity.loadLastPage = true;
								activity.showPreviousChapter();
							}

						} else {
							activity.setCurrentItem(position - 1);

						}

					} else if (x > wight * 7 / 10 && x < wight) {
						activity.hideAllMenu();
						// Past the last page, which may be the advert slot, the tap moves to the
						// adjacent chapter the same way.
						if ((position + 1) >= pageKeys.size()) {
							activity.clearFlag();
							if (reverseOrder) {
								activity.loadLastPage = true;
								activity.showPreviousChapter();
							} else {
								activity.loadFirstPage = true;
								activity.showNextChapter();
							}

						} else {
							activity.setCurrentItem(position + 1);
						}

					}
				}
			}
		});

		// Returns false in every case, so the WebView still scrolls and zooms; tap detection only
		// watches DOWN and UP.
		holder.webView.setOnTouchListener(new View.OnTouchListener() {
			private float downX;
			private float downY;
			private float upX;
			private float upY;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int wight;
				if (activity.isLandscape) {
					wight = BaseActivity.screenHeight;
				} else {
					wight = BaseActivity.screenWidth;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					upX = event.getX();
					upY = event.getY();
					float offsetX = Math.abs(upX - downX);
					float offsetY = Math.abs(upY - downY);
					// A center tap may move less than 10 px in each direction; for example DOWN at
					// (500,400) and UP at (506,395) toggles the bars.
					if (offsetX < 10 && offsetY < 10 && upX > wight * 3 / 10 && upX < wight * 7 / 10) {
						if (activity.getFlag() == false) {
							activity.showTopAndBottomBar();
						} else {
							activity.hiddenTopAndBottomBar();
						}
					} else if (offsetX == 0 && offsetY == 0) {
						if (upX < wight * 3 / 10 && upX > 0) {
							activity.hideAllMenu();
							if ((position - 1) < 0) {
								activity.clearFlag();
								if (reverseOrder) {
									activity.loadFirstPage = true;
									activity.showNextChapter();
								} else {
									activity.loadLastPage = true;
									activity.showPreviousChapter();
								}
							} else {
								activity.setCurrentItem(position - 1);
							}
						} else if (upX > wight * 7 / 10 && upX < wight) {
							activity.hideAllMenu();
							if ((position + 1) >= pageKeys.size()) {
								activity.clearFlag();
								if (reverseOrder) {
									activity.loadLastPage = true;
									activity.showPreviousChapter();
								} else {
									activity.loadFirstPage = true;
									activity.showNextChapter();
								}
							} else {
								activity.setCurrentItem(position + 1);
							}
						}
					}
					break;
				}
				return false;
			}
		});

		// 加载失败时的窗口
		Button btn = (Button) holder.failContainer.findViewById(R.id.picture_load_fail_refresh);
		btn.getPaint().setFakeBoldText(true);
		final View itemView = view;
		// The retry resets the page to the loading state and fetches it again directly, without
		// the scheduler.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				holder.webView.setVisibility(View.GONE);
				WebViewUtils.clearWebView(holder.webView);
				holder.photoView.setVisibility(View.GONE);
				holder.photoView.setImageBitmap(null);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.failContainer.setVisibility(View.GONE);
				itemView.setVisibility(View.GONE);
				itemView.setVisibility(View.VISIBLE);
				PageFetcher fetcher = null;
				// When altKey is set, it is passed in the place of the cache directory.
				if (altKey == null) {
					fetcher = new PageFetcher(context, holder, position, pathMap, cacheDir, pageKeys, extraMap);
				} else {
					fetcher = new PageFetcher(context, holder, position, pathMap, altKey, pageKeys, extraMap);
				}
				fetcher.load();
			}
		});
		btn = (Button) holder.failContainer.findViewById(R.id.chapter_load_fail_refresh);
		btn.getPaint().setFakeBoldText(true);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reports event 1001 for the chapter-level retry; listener must be non-null.
				listener.handleEvent(1001, 0);
			}
		});

		// The fling-to-turn action is created for every page but enabled only in landscape.
		SwipePageListener swipePageListener = new SwipePageListener(pageKeys, activity, position);
		if (activity.isLandscape)
			swipePageListener.setEnabled(true);
		else
			swipePageListener.setEnabled(false);
		holder.photoView.getIPhotoViewImplementation().setCustomFlingAction(swipePageListener);

		return view;
	}

	@Override
	public void finishUpdate(View view) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader classLoader) {
	}

	/**
	 * Runs on a background thread, sharing pathMap, pageKeys and the destroyed flag with the UI
	 * thread; its result is applied in onPostExecute.
	 */
	final class BitmapLoadTask extends AsyncTask<Object, String, Object> {
		private String imagePath;
		private ViewHolder holder;
		private String pageKey;
		private int pageIndex;
		private boolean useFileUrl;

		public BitmapLoadTask(ViewHolder holder, int position, String pageKey) {
			this.holder = holder;
			this.pageKey = pageKey;
			this.pageIndex = position;
		}

		@Override
		protected Object doInBackground(Object... params) {
			long startTime = System.currentTimeMillis();
			// timeout
			Bitmap bm = null;
			// Polls every 200 ms for up to 60000 - 10000 = 50000 ms, that is about 250 checks,
			// then gives up with a null result.
			while ((System.currentTimeMillis() - startTime) < (60000 - 10000)) {
				// Stops waiting when the holder was rebound to another index, the key left
				// pageKeys or the adapter was destroyed.
				if (pageIndex != holder.position || !pageKeys.contains(pageKey) || destroyed) {
					break;
				} else {
					imagePath = pathMap.get(pageKey);
					if (imagePath != null && !"".equals(imagePath)) {

						BitmapFactory.Options decodeBounds = ImageLoaderHelper.decodeBounds(imagePath);
						int h = decodeBounds.outHeight;
						int w = decodeBounds.outWidth;
						// Long or large images are not decoded here; only the flag is set, and
						// onPostExecute loads the file into the WebView.
						if (isLongImage(w, h) || ImageLoaderHelper.isLargeImage(w, h)) {
							useFileUrl = true;
						} else {
							try {
								bm = ImageLoaderHelper.decodeFile(imagePath);
							} catch (java.lang.OutOfMemoryError e) {
								Logger.error(e.getMessage(), e);
								bm = null;
								// 出OOM则把可以回收的资源进行回收
								System.gc();
							}
						}

						// Exits after the first time the path is found, whatever the decode
						// outcome.
						break;
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						Logger.error(e.getMessage(), e);
					}
				}
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A stale result is not shown, and any bitmap it carries is recycled.
			if (pageIndex != holder.position || !pageKeys.contains(pageKey) || destroyed) {
				if (result != null && result instanceof Bitmap) {
					((Bitmap) result).recycle();
				}
				holder = null;
				return;
			} else {
				if (result != null && result instanceof Bitmap) {
					Bitmap bm = (Bitmap) result;
					float h = bm.getHeight();
					float w = bm.getWidth();
					// The 200x200 failure placeholder shows the fail container; its bitmap is
					// dropped without being recycled.
					if (w == 200 && h == 200) {
						holder.failContainer.setVisibility(android.view.View.VISIBLE);
						result = null;
						bm = null;
					} else {
						boolean fileUrl = false;
						if (isLongImage(w, h) || ImageLoaderHelper.isLargeImage((int) w, (int) h)) {
							fileUrl = true;
						}

						if (pageIndex != holder.position || !pageKeys.contains(pageKey) || destroyed) {
							bm.recycle();
							bm = null;
							holder = null;
							return;
						} else if (h * w < 10) {
							holder.photoView.setVisibility(android.view.View.GONE);
							holder.failContainer.setVisibility(android.view.View.VISIBLE);
						} else if (fileUrl) {
							bm.recycle();
							bm = null;
							WebViewUtils.loadCartoonPicture(context, holder.webView, "file:///" + imagePath);
							holder.webView.setVisibility(View.VISIBLE);
							// Flag the page as ready.
							DanmuManager.getInstance().markReady(pageKey);
						} else {
							holder.photoView.setImageBitmap(bm);
							holder.photoView.setVisibility(android.view.View.VISIBLE);
							// Flag the page as ready.
							DanmuManager.getInstance().markReady(pageKey);
						}

					}
				} else {
					// A null result is either the WebView route or a failure such as a timeout or
					// OOM; only useFileUrl tells them apart.
					if (useFileUrl) {
						WebViewUtils.loadCartoonPicture(context, holder.webView, "file:///" + imagePath);
						holder.webView.setVisibility(View.VISIBLE);
						// Flag the page as ready.
						DanmuManager.getInstance().markReady(pageKey);
					} else {
						holder.failContainer.setVisibility(android.view.View.VISIBLE);
					}
				}
				holder.progressBar.setVisibility(View.GONE);
			}
			// Releases the holder so the finished task keeps no reference to the page view.
			holder = null;
		}

	}

}
