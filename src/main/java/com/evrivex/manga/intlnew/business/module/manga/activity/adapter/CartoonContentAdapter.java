/*
 * Builds the page list for a manga chapter reader, with one row per page and one extra trailing
 * row for an advert when one was chosen in the constructor. getView inflates a row, restores any
 * known height, and then picks the first available source: the shared in-memory bitmap cache, a
 * binder for a page already stored locally, a queued network loader, or a background task that
 * waits for the local path to appear. Page heights are computed from image bounds and kept in a
 * synchronized map that background threads fill and the UI thread reads. Rows near the current one
 * are prepared ahead, depending on scroll direction. release() stops the scheduler, sets the
 * destroyed flag checked by every async step, and recycles cached bitmaps, so it has to be called
 * when the reader closes.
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
import android.support.v4.util.LruCache;
import android.text.Spannable;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.to.AdvertInfo;
import com.evrivex.manga.intlnew.business.base.to.ImageInfo;
import com.evrivex.manga.intlnew.business.common.navigation.BitmapCache;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonPictureActivity;
import com.evrivex.manga.intlnew.business.module.manga.cache.CallbackPageLoader;
import com.evrivex.manga.intlnew.business.module.manga.cache.LoadScheduler;
import com.evrivex.manga.intlnew.business.module.manga.cache.PageImageBinder;
import com.evrivex.manga.intlnew.business.module.manga.cache.ThumbnailFetcher;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 以下是控制漫画阅读器进行网络请求和维护缓存的相关代码。
 */
public class CartoonContentAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        /**
         * Ids of pages that are compared with pageIds entries in bindItem. When a page has no
         * local path yet and its id is in this list, a PageBitmapTask waits for the path to
         * appear; otherwise a CallbackPageLoader is queued.
         */
        private List<String> pageUrls = new ArrayList<String>();
        /**
         * Maps page id to local file path; a missing or empty value means the page is not on disk
         * yet. The map is handed to loaders, and PageBitmapTask re-reads it while polling, so
         * entries can appear after the row is bound.
         */
        private Map<String, String> pagePaths;
        /**
         * Maps page id to display height from computeImageHeight. It is written from SizeProbeTask
         * threads and image loader callbacks and read on the UI thread, which is why the
         * constructor wraps it in a synchronized map.
         */
        private Map<String, Integer> pageSizes;
        private List<String> pageIds;
        /**
         * Every ItemHolder ever created by initHolder, so release can recycle their bitmaps and
         * WebViews. It grows with the number of inflated row views, not with the number of
         * positions.
         */
        private List<ItemHolder> holders = new ArrayList<ItemHolder>();
        private Context context;
        /**
         * Set from the landscape preference whenever a new row view is inflated. It is passed to
         * loaders and read by the WebView tap handler.
         */
        private boolean landscape = false;
        /**
         * Process-wide cache from BitmapCache, keyed by page id and shared by bindItem,
         * preloadNext, PageBitmapTask and release.
         */
        private LruCache<String,Bitmap> bitmapCache;
        private LoadScheduler taskManager;
        
        /**
         * Set only by release. Background tasks and posted runnables check it so that they stop
         * touching views and caches once the adapter is released.
         */
        boolean destroyed = false;
        
        /**
         * Last position seen by trackDirection, used to tell forward from backward scrolling.
         */
        private int lastPosition = 0;
        private String cacheDir;
        /**
         * When non-null, the retry button passes it to ThumbnailFetcher in place of cacheDir.
         */
        private String chapterKey;
        
        private ModuleEventHandler listener;
        private Map<String, String> pageExtras;
        
        private CartoonPictureActivity activity;
        
        private InMobiBanner inMobiBanner = null;
        private AdView adView = null;
        private ImageView readAdView = null;
        /**
         * Advert for the trailing row; a non-null value makes getCount return one extra row.
         */
        private AdvertInfo advert;
        private ImageInfo advertImage;
        
        /**
         * Wires up the page data, starts the load scheduler and chooses the advert. An advert is
         * requested only when the network is available and there is at least one page. Any
         * exception while the advert is being fetched is swallowed, so the fields may be left
         * partly filled.
         */
        public CartoonContentAdapter(Context context, CartoonPictureActivity activity, List<String> pageIds,
                Map<String, String> pagePaths, List<String> pageUrls, String cacheFolder, String chapterKey,
                Map<String, String> pageExtras) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.pageIds = pageIds;
            this.activity = activity;
            this.pagePaths = pagePaths;
            this.pageUrls = pageUrls;
            // The cache folder is resolved under the app's stored root. For example, a root of
            // /data/x and a folder of c1 give /data/x/c1.
            this.cacheDir = BaseApplication.getInstance().getValidStoredValue() + "/" + cacheFolder;
            this.chapterKey = chapterKey;
            this.pageExtras = pageExtras;
            this.pageSizes = Collections.synchronizedMap(new HashMap<String, Integer>());
            // The scheduler runs from construction until release stops it. CallbackPageLoaders are
            // queued on it from bindItem.
            this.taskManager = new LoadScheduler();
            this.taskManager.start();
            this.bitmapCache = BitmapCache.getCache();
            // 有网络且有页面时加载阅读页广告
            if (NetworkChecker.isNetworkAvailable(context) && pageIds != null && pageIds.size() > 0) {
                try {
                    advert = AdvertManager.getReadAdvert(context);
                    if (advert != null && advert.getType().equals("read")) {
                        advertImage = AdvertManager.pickAdvertImage(advert.getAdvertImageUrlList());
                        // A dedicated image view is built only when the percentage is exactly
                        // -200.0. Otherwise the advert row shows the image through the advertView
                        // WebView.
                        if (advert.getPersent().doubleValue() == -200.0) {
                            readAdView = AdvertManager.createReadAdView(context, advert, advertImage);
                        }
                    }
                } catch (Exception e) {
                }
            }
            // 没有图片广告时，按标题选择第三方横幅广告
            if (advert != null && advertImage == null) {
                String title = advert.getTitle();
                boolean inMobiDisabled = AdvertManager.isInMobiDisabled(context);
                if ("inmobi".equalsIgnoreCase(title) && !inMobiDisabled) {
                    adView = null;
                    inMobiBanner = AdvertManager.createInMobiBanner(context);
                } else if ("google".equalsIgnoreCase(title)) {
                    inMobiBanner = null;
                    adView = AdvertManager.createGoogleAdView(context);
                }
            }
        }
        
        /**
         * Receives event 1002 from the search-sources link and event 1001 from the chapter reload
         * button, so it must be set before either can be tapped.
         */
        public void setListener(ModuleEventHandler listener) {
            this.listener = listener;
        }
        
        /**
         * Views of one row, stored as that row view's tag. position is the list position the row
         * was last bound to. Async loaders compare their own position with it and drop their
         * result when the row has been reused for another page.
         */
        public final class ItemHolder {
            public PhotoView imageView = null;
            public int position;
            public LinearLayout progressBar = null;
            public WebView contentView = null;
            
            public WebView advertView = null;
            public ViewGroup failView;
            private TextView sourcesText = null;
        }

        /**
         * The scheduler is stopped and destroyed is set, so loaders already running see the
         * flag and return. Cached bitmaps for this chapter's pages are recycled and evicted,
         * so they must no longer be drawn by any view.
         */
        public void release() {
            if (taskManager != null) {
                taskManager.stop();
            }
            // The flag is set right after the scheduler stops, so tasks that are already running
            // see it on their next check and return.
            destroyed = true;
            if (pageSizes != null) {
                pageSizes.clear();
            }
            // Only bitmaps keyed by this chapter's page ids are recycled and evicted from the
            // shared cache. Entries for other keys stay.
            if (pageIds != null && bitmapCache != null) {
                for (String pid : pageIds) {
                    Bitmap cached = bitmapCache.get(pid);
                    if (cached != null) {
                        cached.recycle();
                        bitmapCache.remove(pid);
                    }
                }
            }
            if (holders != null) {
                for (ItemHolder ih : holders) {
                    if (ih != null) {
                        recycleHolder(ih);
                    }
                }
                // A fresh list lets the recycled holders be collected. Any holder created later
                // starts a new list.
                holders = new ArrayList<ItemHolder>();
            }
            inMobiBanner = null;
            adView = null;
        }
        
        /**
         * Starts a background SizeProbeTask for the page before the given position, so that its
         * height is known when that row is bound again. Position 0 has no previous page. A page
         * without a local path or with a size already cached is skipped.
         */
        private void preloadPage(int position) {
            if (destroyed) {
                return;
            }
            
            if (pageSizes == null || pageIds == null || pageIds.isEmpty() || pagePaths == null || pagePaths.isEmpty()) {
                return;
            }
            
            if (position == 0) {
                return;
            }
            
            // The page one step back is probed. For example, position 5 probes pageIds[4]. On the
            // advert row the position equals the page count, so the last page is probed.
            String pageId = pageIds.get(position - 1);
            if (pageId == null || "".equals(pageId)) {
                return;
            }
            
            String localPath = pagePaths.get(pageId);
            if (localPath == null || "".equals(localPath)) {
                return;
            }
            
            if (pageSizes.get(pageId) == null) {
                SizeProbeTask task = new SizeProbeTask(pageId, localPath);
                // A plain thread is used for each probe, not the load scheduler.
                new Thread(task).start();
            }
            
        }
        
        /**
         * 尽可能读取页的宽度、高度，给初始化尺寸。
         */
        private final class SizeProbeTask implements Runnable {
            
            private String pageId = null;
            private String path = null;
            
            public SizeProbeTask(String pageId, String path) {
                this.pageId = pageId;
                this.path = path;
            }

            /**
             * Reads only the image bounds, not the pixels, and stores the computed display height.
             * A zero width or height stores nothing. On OutOfMemoryError it asks for garbage
             * collection and leaves the size unset, so binding falls back to the other paths.
             */
            public void run() {
                if (destroyed) {
                    return;
                }

                try {
                    // 更新图片大小。
                    BitmapFactory.Options opts = ImageLoaderHelper.decodeBounds(path);
                    if (opts.outHeight != 0 && opts.outWidth != 0) {
                        int pageHeight = opts.outHeight;
                        int pageWidth = opts.outWidth;
                        int computedHeight = computeImageHeight(pageWidth, pageHeight);
                        pageSizes.put(pageId, computedHeight);
                    }
                } catch (OutOfMemoryError er) {
                    System.gc();
                }

            }
        }

        @Override
        public int getCount() {
            try {
                return  advert == null? pageIds.size():pageIds.size()+1;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
        	// Any position at or past the page count yields null. bindItem treats that as the
        	// advert row through TextUtils.isEmpty.
        	int cartoonSize = pageIds.size();
        	if(position >= cartoonSize){
        		return null;
        	}
            return pageIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams") 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            preloadPage(position);
            
            if (convertView == null) {
            	// The layout is chosen only when a view is first inflated. A recycled convertView
            	// keeps its layout even if the landscape preference has changed since.
            	boolean flag = (Boolean) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_LANDSCAPE,
                        false);
                if (flag) {
                    convertView = inflater.inflate(R.layout.cartoon_content_item_landscape, null);
                    landscape = true;
                } else {
                    convertView = inflater.inflate(R.layout.cartoon_content_item, null);
                    landscape = false;
                }
            }
           
            final String pageId = (String) getItem(position);
            // Comments for the page are requested before binding. markReady is called later, once
            // the page is actually shown.
            DanmuManager.getInstance().preload(context, pageId);
            ItemHolder holder = initHolder(convertView, position);
            bindItem(convertView, holder, pageId, position);
            
            preloadNext(position);
            
            bindListeners(convertView, holder, position);
            
            return convertView;
        }

        private ItemHolder initHolder(View convertView, int position) {
            // A holder is built once for each inflated view and reused through the view tag when
            // the view is recycled.
            ItemHolder holder = (ItemHolder) convertView.getTag();
            if (holder == null) {
                holder = new ItemHolder();
                convertView.setTag(holder);
                // Registered here so that release can reach every holder.
                holders.add(holder);
                holder.imageView = (PhotoView) convertView.findViewById(R.id.cartoonContentItemImg);// 图片显示区域
            	holder.imageView.setDragXY(1);
            	holder.imageView.setScreenWidth(BaseActivity.screenWidth);
            	holder.imageView.setScreenHeight(BaseActivity.screenHeight);
                holder.progressBar = (LinearLayout) convertView.findViewById(R.id.cartoonContentItemProgressBar);
                // This WebView shows pages too tall to decode as a bitmap. Zoom is enabled while
                // on-screen zoom controls are hidden through WebViewUtils.
                holder.contentView = (WebView) convertView.findViewById(R.id.cartoonWebView); // 用于图片显示
                holder.contentView.setVerticalScrollBarEnabled(false);
                holder.contentView.setHorizontalScrollBarEnabled(false);
                WebSettings webSettings = holder.contentView.getSettings();
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                WebViewUtils.disableZoomControls(holder.contentView);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webSettings.setDefaultTextEncodingName("utf-8");
                // A transparent background lets the row background show while the page loads.
                holder.contentView.setBackgroundColor(0);
                
                // The advert WebView gets the same layout settings as the page WebView, but with
                // zoom turned off.
                holder.advertView = (WebView) convertView.findViewById(R.id.cartoonAdvertWebView);
                holder.advertView.setVerticalScrollBarEnabled(false);
                holder.advertView.setHorizontalScrollBarEnabled(false);
                WebSettings advertwebSettings = holder.advertView.getSettings();
                advertwebSettings.setUseWideViewPort(true);
                advertwebSettings.setLoadWithOverviewMode(true);
                advertwebSettings.setSupportZoom(false);
                advertwebSettings.setBuiltInZoomControls(false);
                WebViewUtils.disableZoomControls(holder.advertView);
                advertwebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                advertwebSettings.setDefaultTextEncodingName("utf-8");
                holder.advertView.setBackgroundColor(0);
                
                holder.failView = (ViewGroup) convertView.findViewById(R.id.cartoon_content_item_fail);
                
                holder.sourcesText = (TextView) convertView.findViewById(R.id.tv_click_search_sources);
                String mTxt = context.getResources().getString(R.string.click_search_sources);
                final SpannableString ss1 = new SpannableString(mTxt);
                String searchTxt = "";
                // The clickable part of the text depends on the locale. An English locale looks
                // for search_update_sources and any other language looks for search_other_sources.
                if("en".equals(context.getResources().getConfiguration().locale.getLanguage())){
                	searchTxt = context.getResources().getString(R.string.search_update_sources);
                }else{
                	searchTxt = context.getResources().getString(R.string.search_other_sources);
                }
                // The span runs from the first occurrence of the search text to the end of the
                // whole string. If the text is not found, no span or movement method is set and
                // the view keeps its layout text.
                if (mTxt.contains(searchTxt)) {
                    int start_index = mTxt.indexOf(searchTxt);
                    int end_index = mTxt.length();
                    ss1.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View view) {
                            // Tapping the link sends event 1002 to the listener.
                            listener.handleEvent(1002, 0);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setUnderlineText(false); // 去掉下划线
                        }
                    }, start_index, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss1.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(
                                    R.color.white)), start_index, end_index,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                    ss1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),start_index, end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.sourcesText.setText(ss1);
                    // A ClickableSpan receives taps only when the TextView uses a link movement
                    // method.
                    holder.sourcesText.setMovementMethod(new LinkMovementMethod());
                }
                
            }
            // Updated on every bind, so tasks started for the previous position see the mismatch
            // and discard their results.
            holder.position = position;
            return holder;
        }
        
        
        
		/**
		 * Drops the adapter's references to its collaborators and data. getCount then falls back
		 * to 0 through its catch, while getItem, getView and the other methods use these fields
		 * directly.
		 */
		public void clearReferences() {
            this.inflater = null;
            this.context = null;
            this.pageIds = null;
            this.activity = null;
            this.pagePaths = null;
            this.pageUrls = null;
            this.cacheDir = null;
            this.pageSizes = null;
            this.taskManager = null;
            this.bitmapCache = null;
        }

        @Override
        public void finalize() throws Throwable {
            clearReferences();
            super.finalize();
        }

        /**
         * 回收ItemHolder
         */
        private void recycleHolder(ItemHolder ih) {
            // 纯图片的清除
            if (ih.imageView != null) {
                BitmapDrawable bd = (BitmapDrawable) ih.imageView.getDrawable();
                if (bd != null && bd.getBitmap() != null) {
                    bd.getBitmap().recycle();
                    ih.imageView.setImageBitmap(null);
                    ih.imageView.invalidate();
                }
            }
            // 图文的清除
            if (ih.contentView != null) {
                WebViewUtils.clearWebView(ih.contentView);
                ih.contentView.invalidate();
            }
        }
        
        /**
         * 计算图片展示高度
         */
        private int computeImageHeight(int bmWidth, int bmHeight) {
            return ImageLoaderHelper.calculateHeight(context, bmWidth, bmHeight);
        }

        /**
         * 统一设置各显示区域的高度。
         */
        private void applyHeight(ItemHolder holder, int bmHeight) {
            holder.contentView.getLayoutParams().height = bmHeight;
            holder.imageView.getLayoutParams().height = bmHeight;
            holder.progressBar.getLayoutParams().height = bmHeight;
            holder.failView.getLayoutParams().height = bmHeight;
        }
        
        private void bindItem(final View convertView, final ItemHolder holder, final String pageId, final int position) {
            // A reused row may still show another page, a WebView or an advert, so everything is
            // hidden and cleared before the new content is chosen.
            holder.advertView.setVisibility(View.GONE);
            WebViewUtils.clearWebView(holder.advertView);
        	holder.contentView.setVisibility(View.GONE);
        	holder.contentView.invalidate();
        	WebViewUtils.clearWebView(holder.contentView);
        	
        	holder.imageView.setVisibility(View.GONE);
        	holder.imageView.setImageBitmap(null);
        	holder.imageView.setImageDrawable(null);
        	holder.imageView.invalidate();
        	holder.failView.setVisibility(View.GONE);
        	try{
        		// Advert views left from a previous bind as the advert row are removed. Errors are
        		// ignored because the view may not be a child of this row.
        		if(inMobiBanner != null){
        		    ((RelativeLayout)convertView).removeView(inMobiBanner);
                }
                if(adView != null){
                    ((RelativeLayout)convertView).removeView(adView);
                }
                if(readAdView != null){
                    ((RelativeLayout)convertView).removeView(readAdView);
                }
        	}catch(Exception e){
        		//ignore it
        	}
        	// A non-empty page id means a page row; null, returned for the advert row, goes to the
        	// else branch.
        	if(!TextUtils.isEmpty(pageId)){
		    
        		String localPath = pagePaths.get(pageId);

				holder.progressBar.setVisibility(View.VISIBLE);
				if(localPath != null && !"".equals(localPath)){
					// 1. 尺寸复原(如果有的话)
					Integer computedHeight = pageSizes.get(pageId);
					// The stored height is applied first, so the row has its final size before the
					// image arrives.
					if(computedHeight != null) {
						applyHeight(holder, computedHeight);
					}
					// 2. 图片加载
					Bitmap bitmap = bitmapCache.get(pageId);
					if(bitmap != null && !bitmap.isRecycled()){
						int bmWidth = (int) bitmap.getWidth();
						int bmHeight = (int) bitmap.getHeight();
						// A bitmap of exactly 200 by 200 is treated as a failed load here, in
						// preloadNext and in PageBitmapTask, so such a row shows the fail view.
						if(bmWidth == 200 && bmHeight == 200){
							holder.progressBar.setVisibility(View.GONE);
							holder.failView.setVisibility(View.VISIBLE);
						}else{
							// Setting the image is deferred to the view's queue. Position and
							// destroyed are checked again when the runnable runs, because the row
							// may be rebound or the adapter released in between.
							holder.imageView.post(new Runnable(){

								@Override
								public void run() {
									if(destroyed){
										return;
									}
									if(position == holder.position){
										holder.imageView.setImageBitmap(bitmap);
										DanmuManager.getInstance().markReady(pageId);
									}
								}
								
							});
							// The height is applied at once from the cached bitmap, so layout does
							// not wait for the posted runnable.
							int fittedHeight = computeImageHeight(bmWidth, bmHeight);
			                applyHeight(holder, fittedHeight);
							holder.imageView.setVisibility(View.VISIBLE);
							holder.progressBar.setVisibility(View.GONE);
							holder.failView.setVisibility(View.GONE);
						}
					}else{
					    // A local file that is not cached is handed to PageImageBinder, along with
					    // the shared size and path maps.
					    new PageImageBinder(context, holder, position, landscape, pageSizes, pagePaths).bind(pageId);
					}
				}
				else{
					// With no local path, a page not listed in pageUrls gets a scheduled loader. A
					// listed page gets a task that polls pagePaths for up to 50 seconds.
					if(!pageUrls.contains(pageId)){
						CallbackPageLoader loader = new CallbackPageLoader(context, holder, position, landscape,
						      pagePaths, pageUrls, cacheDir, pageIds, pageSizes, taskManager, pageExtras);
					
						taskManager.enqueue(loader);
					}else{
						new PageBitmapTask(holder, position, pageId).execute();
					}
				}
        	} else {
        	    try{
	        		// The advert row hides every page view before it shows one of the advert
	        		// views.
	        		if (advert != null) {
	        		    holder.contentView.setVisibility(View.GONE);
	                    holder.failView.setVisibility(View.GONE);
	                    holder.imageView.setVisibility(View.GONE);
	                    holder.progressBar.setVisibility(View.GONE);
	                    if ("read".equalsIgnoreCase(advert.getType())) {
	                        if (readAdView != null) {
	                            // A view can have only one parent, so the shared readAdView is
	                            // detached from its previous row before being added here.
	                            // Otherwise addView would throw.
	                            try {
	                                ((RelativeLayout) readAdView.getParent()).removeView(readAdView);
	                            } catch (Exception e) {
	                            }
	                            ((RelativeLayout)convertView).addView(readAdView);
	                            // The advert image is loaded into readAdView, with bg_ad_read as
	                            // both the loading and the failure image.
	                            ImageLoaderHelper.getInstance().display(advertImage.getImageUrl(), readAdView, R.drawable.bg_ad_read, R.drawable.bg_ad_read);
	                        } else {
	                            holder.advertView.setVisibility(View.VISIBLE);
	                            // The advert WebView's height is scaled from the advert image's
	                            // stated width and height, the same way page heights are.
	                            int computedHeight = computeImageHeight(advertImage.getWidth(), advertImage.getHeigth());
	                            android.view.ViewGroup.LayoutParams lp = holder.advertView.getLayoutParams();
	                            lp.height = computedHeight;
	                            holder.advertView.setLayoutParams(lp);
	                            holder.advertView.setWebViewClient(new WebViewClient() {
	                                @Override
	                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                                    Intent intent = new Intent(Intent.ACTION_VIEW);
	                                    intent.setData(Uri.parse(url));
	                                    context.startActivity(intent);
	                                    return true;
	                                }

	                                @Override
	                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
	                                    super.onPageStarted(view, url, favicon);
	                                    // A placeholder background is shown while the advert page
	                                    // loads and is cleared once loading finishes.
	                                    holder.advertView
	                                            .setBackgroundResource(R.drawable.bg_ad_read2);
	                                }

	                                @Override
	                                public void onPageFinished(WebView view, String url) {
	                                    super.onPageFinished(view, url);
	                                    holder.advertView.setBackgroundResource(0);
	                                }

	                            });
	                            WebViewUtils.loadAdvertList(context, holder.advertView,
	                                    advertImage.getImageUrl(), advert.getAdvertUrl());
	                        }
	                    } else {
	                        if (adView != null) {
	                            try {
	                                ((RelativeLayout) adView.getParent()).removeView(adView);
	                            } catch (Exception e) {
	                            }
	                            // The banner is detached from any previous row, then added on a
	                            // later turn of the UI queue. Failures during either step are
	                            // ignored.
	                            convertView.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    try{
	                                    	((RelativeLayout)convertView).addView(adView);
	                                    }catch(Exception e){}
	                                }
	                            });
	                        }else if(inMobiBanner != null){
	                            try {
	                                ((RelativeLayout) inMobiBanner.getParent())
	                                        .removeView(inMobiBanner);
	                            } catch (Exception e) {
	                            }
	                            convertView.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    try{
	                                        ((RelativeLayout)convertView).addView(inMobiBanner);
	                                    }catch(Exception e){}
	                                }
	                            });
	                        }
	                    }
	        		}
        	}catch(Throwable e){}
        }
        }
        
        
        /**
         * Attaches tap handling and retry buttons to the current position. The screen is split
         * into thirds: a tap in the middle toggles the reader bars, and a tap on the left or right
         * scrolls the reader.
         */
        private void bindListeners(final View convertView, final ItemHolder holder, final int position) {
        	holder.imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    int screenWidth;
                    int scrollHeight;
                    // Landscape swaps the axes and scrolls a fixed 400 pixels. In portrait a
                    // 1080×1920 screen gives a middle zone of 324 to 756 and a scroll of 1440
                    // pixels.
                    if(activity.isLandscape){
                    	screenWidth = BaseActivity.screenHeight;
                    	scrollHeight = 400;
                    }else{
                    	screenWidth = BaseActivity.screenWidth;
                    	scrollHeight = BaseActivity.screenHeight*3/4;
                    }
                    // 点击范围内显示上下bar
                    boolean value = x>screenWidth*3/10 && x<screenWidth*7/10;
                    // downX is always 0 here, so the left-zone test only requires x to be greater
                    // than 0.
                    float downX = 0;
                    if(value){
                        if(!activity.getFlag()){
                            activity.showTopAndBottomBar();
                        }else{
                            activity.hiddenTopAndBottomBar();
                        }
                    }else{
                        if(x<screenWidth * 3/10 && x>downX){
                            // 点击的是左边的屏幕
                            activity.hideAllMenu();
                            // A left tap on the first page hides menus without scrolling back.
                            if(position-1>=0){
                                activity.scrollBy(-scrollHeight);
                            }
                        }
                        if(x>screenWidth * 7/10 && x<screenWidth){
                            // 点击的是右边的屏幕
                            activity.hideAllMenu();
                            // Scrolling forward needs a next page. On the last page, or on the
                            // advert row whose position equals the page count, a right tap only
                            // hides menus.
                            if(position+1< pageIds.size()){
                                activity.scrollBy(scrollHeight);
                            }
                        }

                    }
                }
            });
        	
          //网页的监听触屏事件
        	holder.contentView.setOnTouchListener(new View.OnTouchListener(){
        		private float downX;
                private float upX;
                private float downY;
                private float upY;
        		@SuppressLint("ClickableViewAccessibility") 
				@Override
        		public boolean onTouch(View v, MotionEvent event) {
        			switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                    	upX = event.getX();
                        upY = event.getY();
                        float absX = Math.abs(upX - downX);
                        float absY = Math.abs(upY - downY);
                        
                        int screenWidth;
                        int scrollHeight;
                        if(landscape){
                        	screenWidth = BaseActivity.screenHeight;
                        	scrollHeight = 400;
                        }else{
                        	screenWidth = BaseActivity.screenWidth;
                        	scrollHeight = BaseActivity.screenHeight*3/4;
                        }
                        // x轴偏移量<10px，视为没有发生位移，属于点击事件
                        boolean value = absX < 10 && absY < 10 && upX>screenWidth*3/10 && upX<screenWidth*7/10;
                        if(value){
                        	if(!activity.getFlag()){
                        		activity.showTopAndBottomBar();
                        	}else{
                        		activity.hiddenTopAndBottomBar();
                        	}
                        }else{
                        	if(absX == 0 && absY == 0 && upX<screenWidth * 3/10 && upX>0){
                        		// 点击的是左边的屏幕
                        		activity.hideAllMenu();
                        		activity.scrollBy(-scrollHeight);
                        	}
                        	if(absX == 0 && absY == 0 && upX>screenWidth * 7/10 && upX<screenWidth){
                        		// 点击的是右边的屏幕
                        		activity.hideAllMenu();
                        		activity.scrollBy(scrollHeight);
                        	}
                        }
                        break;
                    default:
                        
                    }
        			// Returning false leaves the event to the WebView, so its own scrolling and
        			// zooming still work.
        			return false;
        		}
        	
        	});
        	
            ((Button) holder.failView.findViewById(R.id.picture_load_fail_refresh))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resets the row to its loading state before refetching the page.
                            holder.contentView.setVisibility(View.GONE);
                            WebViewUtils.clearWebView(holder.contentView);
                            holder.imageView.setVisibility(View.GONE);
                            holder.imageView.setImageBitmap(null);
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.failView.setVisibility(View.GONE);
                            // Toggling the row's visibility off and on makes it lay out again with
                            // the reset children.
                            convertView.setVisibility(View.GONE);
                            convertView.setVisibility(View.VISIBLE);
                            ThumbnailFetcher fetcher;
                            // The fetcher gets chapterKey when one exists and cacheDir otherwise,
                            // together with the shared path and size maps.
                            if(chapterKey != null) {
                                fetcher = new ThumbnailFetcher(context, holder, position, landscape,
                                        pagePaths, chapterKey, pageIds, pageSizes, pageExtras);
                            } else {
                                fetcher = new ThumbnailFetcher(context, holder, position, landscape,
                                        pagePaths, cacheDir, pageIds, pageSizes, pageExtras);
                            }
                            fetcher.load();
                        }
                    });
            Button chapterReload = (Button) holder.failView
                    .findViewById(R.id.chapter_load_fail_refresh);
            chapterReload.getPaint().setFakeBoldText(true);
            chapterReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Reloading the whole chapter is left to the listener through event 1001.
                	listener.handleEvent(1001, 0);
                    
                }
            });
            
        }
        
        /**
         * Options for preloadNext. The library's own memory and disk caches are off because
         * results go into the adapter's bitmapCache. RGB_565 uses 2 bytes per pixel, compared with
         * 4 for ARGB_8888.
         */
        private static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false).cacheOnDisk(false).cacheInMemory(false)
                .imageScaleType(ImageScaleType.NONE_SAFE).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(0)).build();
        
        private ImageLoader imageLoader = ImageLoader.getInstance();

        /**
         * Returns the neighbour in the scroll direction and records the position. With
         * lastPosition at 3, position 4 returns 5 and position 2 returns 1. A repeated position
         * counts as forward.
         */
        private int trackDirection(int position) {
            int preference = position;
            if (lastPosition <= position) {
                preference = position + 1;
            } else {
                preference = position - 1;
            }
            lastPosition = position;
            return preference;
        }
        
        /**
         * Decodes the neighbouring page in the scroll direction into the shared cache before its
         * row is bound. It skips pages that are out of range, have no local path, are already
         * cached or fail the file check.
         */
        private void preloadNext(int position) {
            int preferredIndex = trackDirection(position);
            
            String pageId = pageIdAt(preferredIndex);
            if (pageId == null) {
                return;
            }
            
            String path = pagePaths.get(pageId);
            if (path == null || "".equals(path)) {
                return;
            }
            
            if (bitmapCache.get(pageId) != null) {
                return;
            }
            
            if (!ImageLoaderHelper.isValidImage(path)) {
                return;
            }
            
            String uri = "file:///" + path;
            // Loading is asynchronous, so the callback may run after the user has scrolled on.
            // Start and failure events are ignored.
            imageLoader.loadImage(uri, displayOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    int bmWidth = loadedImage.getWidth();
                    int bmHeight = loadedImage.getHeight();
                    
                    // A 200 by 200 result is neither sized nor cached.
                    if (bmWidth == 200 && bmHeight == 200) {
                        return;
                    }
                    
                    int computedHeight = computeImageHeight(bmWidth, bmHeight);
                    // The height is stored before the size limit is checked, so oversized pages
                    // still get their row height. For example, 800 by 3000 stores a height and
                    // then recycles the bitmap.
                    pageSizes.put(pageId, computedHeight);
                    
                    // Bitmaps over 2048 on either side, or with fewer than 10 pixels, are not
                    // cached. Tall pages are later shown through the WebView.
                    if(bmWidth * bmHeight < 10 || bmHeight > 2048 || bmWidth > 2048) {
                        // 过于长或宽的缓存不下，不预读
                        loadedImage.recycle();
                        return;
                    }

                    // Another path may have cached this page during the load. In that case the new
                    // copy is recycled and the cached one kept.
                    if (bitmapCache.get(pageId) == null) {
                        bitmapCache.put(pageId, loadedImage);
                    } else {
                        loadedImage.recycle();
                    }
                }
            });
        }
        
        private String pageIdAt(int position) {
            // Returns null for an out-of-range index, so a preload past either end of the chapter
            // does nothing.
            if (pageIds.size() <= 0) {
                return null;
            }
            if (position >= pageIds.size() || position < 0) {
                return null;
            }
            return pageIds.get(position);
        }
        
        /**
         * 图片绘制的Task类。在超时之前等待本地图片路径就绪后进行解码。<br>
         *  绘制成功之后，直接将图片绘制到控件当中；<br>
         *  超长图片改用网页控件加载；<br>
         *  其余失败情况，只能展现错误的图片。<br>
         */
        final class PageBitmapTask extends AsyncTask {
            
            private ItemHolder holder;
            private String pageId;
            private int position;
            /**
             * Set by doInBackground and read in onPostExecute to load tall pages into the WebView.
             */
            private String localPath;
            /**
             * True when the bounds exceed 2048 in height. In that case no bitmap is decoded and
             * scaledHeight holds the row height.
             */
            private boolean scaled;
            private int scaledHeight;

            public PageBitmapTask(ItemHolder holder, int position, String pageId) {
                this.holder = holder;
                this.pageId = pageId;
                this.position = position;
            }

            @Override
            protected void onPostExecute(Object object) {
                // Runs on the UI thread. The result is dropped, and its bitmap recycled, if the
                // row was rebound, the page left the list, or the adapter was released.
                if(position != holder.position || !pageIds.contains(pageId) || destroyed) {
                    if (object != null && object instanceof Bitmap) {
                        ((Bitmap) object).recycle();
                    }
                    holder = null;
                    return;
                }
                if (object != null && object instanceof Bitmap) {
                    // 成功绘制图片
                    Bitmap bitmap = (Bitmap) object;
                    int bmHeight = (int) bitmap.getHeight();
                    int bmWidth = (int) bitmap.getWidth();
                    // A 200 by 200 bitmap shows the fail view.
                    if(bmWidth == 200 && bmHeight == 200){
                        holder.failView.setVisibility(View.VISIBLE);
                    } else {
                        int computedHeight = computeImageHeight(bmWidth, bmHeight);
                        // 绘制图片之前再加一次position检测，防止在onPostExecute调用的过程中发生异常。
                        if(position != holder.position || !pageIds.contains(pageId) || destroyed){
                            bitmap.recycle();
                            holder = null;
                            return;
                        }
                        // An image with fewer than 10 pixels is shown as a failure.
                        if (bmWidth * bmHeight < 10) {
                            holder.imageView.setVisibility(View.GONE);
                            holder.failView.setVisibility(View.VISIBLE);
                        } else if(bmHeight>2048) {
                            // 超长图片异步加载至控件中
                            bitmap.recycle();
                            holder.contentView.getLayoutParams().height = computedHeight;
                            WebViewUtils.loadCartoonPicture(context, holder.contentView, "file:///" + localPath);
                            holder.contentView.setVisibility(View.VISIBLE);
                            holder.failView.setVisibility(View.GONE);
                            DanmuManager.getInstance().markReady(pageId);
                        }else{
                            // 正常大小的图片异步加载至控件中
                            Bitmap before = bitmapCache.get(pageId);
                            if (before != null) {
                                bitmap.recycle();
                                holder.imageView.setImageBitmap(before);
                                holder.imageView.getLayoutParams().height = computedHeight;
                                holder.imageView.setVisibility(View.VISIBLE);
                                holder.failView.setVisibility(View.GONE);
                            } else {
                                bitmapCache.put(pageId, bitmap);
                                holder.imageView.setImageBitmap(bitmap);
                                holder.imageView.getLayoutParams().height = computedHeight;
                                holder.imageView.setVisibility(View.VISIBLE);
                                holder.failView.setVisibility(View.GONE);
                            }
                            
                            DanmuManager.getInstance().markReady(pageId);
                        }
                    }
                } else {
                    // 失败的绘制（存在大图情况，也就是图片太大容易内存溢出）
                    if(scaled) {
                        // 超长图片，改用网页控件加载
                        holder.contentView.getLayoutParams().height = scaledHeight;
                        WebViewUtils.loadCartoonPicture(context, holder.contentView, "file:///" + localPath);
                        holder.contentView.setVisibility(View.VISIBLE);
                        holder.failView.setVisibility(View.GONE);
                        DanmuManager.getInstance().markReady(pageId);
                    } else {
                        holder.failView.setVisibility(View.VISIBLE);
                    }
                }
                holder.progressBar.setVisibility(View.GONE);
                // The holder reference is dropped so the finished task no longer keeps the row
                // alive.
                holder = null;
            }

            @Override
            protected Object doInBackground(Object... arg0) {
                long start = System.currentTimeMillis();
                Bitmap bitmap = null;
                while ((System.currentTimeMillis() - start < 50 * 1000) 
                        && position == holder.position && pageIds.contains(pageId)
                        && !destroyed) {

                    localPath = pagePaths.get(pageId);
                    if (localPath != null && !"".equals(localPath)) {
                        BitmapFactory.Options options = ImageLoaderHelper.decodeBounds(localPath);
                        int pageHeight = options.outHeight;
                        int pageWidth = options.outWidth;
                        // Pages taller than 2048 are not decoded here. Only their display height
                        // is computed, for the WebView.
                        if (pageHeight > 2048) {
                            // 长度超过2048的图片，使用webview进行加载，大小超过应用容许的值容易内存不足
                            scaledHeight = computeImageHeight(pageWidth, pageHeight);
                            scaled = true;
                        } else {
                            try {
                                bitmap = ImageLoaderHelper.decodeFile(localPath);
                            } catch (OutOfMemoryError e) {
                                bitmap = null;
                                // 内存不足，进行扫描回收
                                System.gc();
                            }
                        }
                        break;
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // An interrupted sleep simply goes on to the next loop check, so the
                            // time limit still applies.
                            continue;
                        }
                    }
                }
                
                return bitmap;
            }

        }
        
}
