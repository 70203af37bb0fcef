/*
 * Turns server advert lists into AdvertInfo objects, stores them through BookInfoStore in one file
 * per list name, and reads them back. A stored advert shows as one random image that opens its
 * link when tapped. saveAdvertList writes the book detail map, while saveReadAdverts and
 * saveListAdverts filter one answer by item type into lists. The banner factories only construct
 * SDK views, and initInMobi records a failed start in the default preferences. The native ad queue
 * is a synchronized list that is cleared on reload and hands out one ad per call.
 */
package com.evrivex.manga.intlnew.business.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evrivex.manga.intlnew.business.base.to.AdvertInfo;
import com.evrivex.manga.intlnew.business.base.to.ApplovinTO;
import com.evrivex.manga.intlnew.business.base.to.ImageInfo;
import com.evrivex.manga.intlnew.business.common.navigation.UrlRouter;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Keeps the advert lists the server sends, in files/advert/{name}.txt: "advert" (advert/all, the
 * book detail adverts keyed by book type and id), "read" and "list" (advert/allAdvert, the reader
 * and list adverts). Third-party banners and native ads are stand-ins: no ad ever loads.
 */
public class AdvertManager {

	private static final String FOLDER = "advert";
	private static final long INMOBI_PLACEMENT_ID = 0L;
	/**
	 * One Random shared by every pick.
	 */
	private static final Random random = new Random();
	/** Native ads loaded for the lists; no native ad service is connected, so it stays empty. */
	private static final List<ApplovinTO> nativeAds = new ArrayList<ApplovinTO>();

	public static boolean hasAdvertFile(Context context, String name) {
		return FileUtils.getFile(context, FOLDER, name).exists();
	}

	public static void deleteAdvertFile(Context context, String name) {
		FileUtils.deleteFile(FileUtils.getFile(context, FOLDER, name).getAbsolutePath());
	}

	private static void saveAdverts(Context context, String name, Object adverts) {
		// Each list name has a single file, which is written whole on every save.
		File file = FileUtils.getFile(context, FOLDER, name);
		FileUtils.createFile(file.getAbsolutePath());
		BookInfoStore.saveBookInfoFile(adverts, file);
	}

	private static Object readAdverts(Context context, String name) {
		File file = FileUtils.getFile(context, FOLDER, name);
		// A missing file gives null, never an empty collection, and callers also reject content of
		// the wrong type.
		return file.exists() ? BookInfoStore.readObject(file) : null;
	}

	/** An advert of the server list: its link is in views, its placement in position. */
	private static AdvertInfo toAdvert(JsonTO item) {
		AdvertInfo advert = new AdvertInfo();
		advert.setType(item.getType());
		advert.setTitle(item.getTitle());
		advert.setAdvertUrl(item.getViews());
		try {
			// position is a string; a null or non-numeric value gives 0 instead of failing the
			// whole list, e.g. "12.5" gives 12.5 and "top" gives 0.
			advert.setPersent(Double.valueOf(item.getPosition()));
		} catch (Exception e) {
			advert.setPersent(0d);
		}
		List<ImageInfo> images = new ArrayList<ImageInfo>();
		// The images are the item's children, or the item itself when it has none.
		List<JsonTO> children = new ArrayList<JsonTO>();
		if (item.getChild() != null) {
			children.addAll(item.getChild());
		}
		if (children.isEmpty()) {
			children.add(item);
		}
		for (JsonTO child : children) {
			// Children with a null or empty image URL are dropped, so an advert can end up with no
			// images and then shows nothing.
			if (child.getImageUrl() != null && !"".equals(child.getImageUrl())) {
				ImageInfo image = new ImageInfo();
				image.setImageUrl(child.getImageUrl());
				images.add(image);
			}
		}
		advert.setAdvertImageUrlList(images);
		return advert;
	}

	/** Book detail adverts (advert/all), keyed by the book's type and id, e.g. "manga12". */
	public static void saveAdvertList(Context context, JsonTO json) {
		HashMap<String, AdvertInfo> adverts = new HashMap<String, AdvertInfo>();
		if (json != null && json.getChild() != null) {
			for (JsonTO item : json.getChild()) {
				// The key is the type followed directly by the id, with no separator; a later item
				// with the same key replaces the earlier one.
				adverts.put(item.getType() + item.getId(), toAdvert(item));
			}
		}
		// This is written even when json is null, leaving an empty map in place of the old
		// adverts.
		saveAdverts(context, "advert", adverts);
	}

	private static void saveAdvertsOfType(Context context, JsonTO json, String type) {
		ArrayList<AdvertInfo> adverts = new ArrayList<AdvertInfo>();
		if (json != null && json.getChild() != null) {
			for (JsonTO item : json.getChild()) {
				// The match ignores case, so "READ" also counts, and an item with a null type is
				// skipped.
				if (type.equalsIgnoreCase(item.getType())) {
					adverts.add(toAdvert(item));
				}
			}
		}
		// The type doubles as the file name, so read adverts go to "read" and list adverts go to
		// "list".
		saveAdverts(context, type, adverts);
	}

	public static void saveReadAdverts(Context context, JsonTO json) {
		saveAdvertsOfType(context, json, "read");
	}

	public static void saveListAdverts(Context context, JsonTO json) {
		saveAdvertsOfType(context, json, "list");
	}

	@SuppressWarnings("unchecked")
	public static Map<String, AdvertInfo> loadAllAdverts(Context context) {
		Object adverts = readAdverts(context, "advert");
		// Anything but a Map, including a missing file, gives null.
		return adverts instanceof Map ? (Map<String, AdvertInfo>) adverts : null;
	}

	@SuppressWarnings("unchecked")
	private static AdvertInfo pickAdvert(Context context, String type) {
		Object adverts = readAdverts(context, type);
		// A missing, wrong-typed or empty list gives null, so callers must handle having no
		// advert.
		if (!(adverts instanceof List) || ((List<AdvertInfo>) adverts).isEmpty()) {
			return null;
		}
		List<AdvertInfo> list = (List<AdvertInfo>) adverts;
		// Every stored advert is equally likely to be picked.
		return list.get(random.nextInt(list.size()));
	}

	public static AdvertInfo getReadAdvert(Context context) {
		return pickAdvert(context, "read");
	}

	public static AdvertInfo getListAdvert(Context context) {
		return pickAdvert(context, "list");
	}

	public static ImageInfo pickRandomImage(List<ImageInfo> images) {
		if (images == null || images.isEmpty()) {
			return null;
		}
		return images.get(random.nextInt(images.size()));
	}

	public static ImageInfo pickAdvertImage(List<ImageInfo> images) {
		return pickRandomImage(images);
	}

	/** The advert's image; a tap follows its link. */
	public static void showAdvert(ImageView view, final AdvertInfo advert, final Context context) {
		ImageInfo image = pickRandomImage(advert.getAdvertImageUrlList());
		// Without an image, the view keeps its current visibility and gets no click listener.
		if (image == null) {
			return;
		}
		ImageLoaderHelper.getInstance().display(image.getImageUrl(), view);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link is read only at tap time and handed to UrlRouter.
				UrlRouter.handleUrl(advert.getAdvertUrl(), context);
			}
		});
	}

	public static ImageView createClickableImage(Context context, AdvertInfo advert, ImageInfo image) {
		ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		// Without an image, the view is returned blank and does nothing when tapped.
		if (image != null) {
			// The chosen image is wrapped in a copy advert that carries only the link, so the
			// random pick in showAdvert always returns that image.
			List<ImageInfo> images = new ArrayList<ImageInfo>();
			images.add(image);
			AdvertInfo shown = new AdvertInfo();
			shown.setAdvertUrl(advert.getAdvertUrl());
			shown.setAdvertImageUrlList(images);
			showAdvert(view, shown, context);
		}
		return view;
	}

	public static ImageView createReadAdView(Context context, AdvertInfo advert, ImageInfo image) {
		return createClickableImage(context, advert, image);
	}

	public static AdView createGoogleAdView(Context context) {
		// This only constructs the view; no ad unit or request is set here.
		return new AdView(context);
	}

	public static AdView getAdMobView(Context context) {
		return createGoogleAdView(context);
	}

	public static InMobiBanner createInMobiBanner(Context context) {
		return new InMobiBanner(context, INMOBI_PLACEMENT_ID);
	}

	public static InMobiBanner getInMobiBanner(Context context) {
		return createInMobiBanner(context);
	}

	/** No InMobi SDK is connected, so its initialisation is recorded as failed. */
	public static void initInMobi(Activity activity) {
		// Both flags are written on every call, so after the first call isInMobiDisabled gives
		// true and isAdsEnabled gives false.
		SharedPrefs.putDefaultPreference(activity, PrefKeys.KEY_INMOBI_INIT_ERROR, true);
		SharedPrefs.putDefaultPreference(activity, PrefKeys.KEY_INMOBI_ACTIVE, false);
	}

	public static boolean isInMobiDisabled(Context context) {
		// Stays false until initInMobi has run.
		return (Boolean) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_INMOBI_INIT_ERROR, false);
	}

	public static boolean isAdsEnabled(Context context) {
		// Reads the same flag that initInMobi sets to false, so this is false both before and
		// after that call.
		return (Boolean) SharedPrefs.getDefaultPreference(context, PrefKeys.KEY_INMOBI_ACTIVE, false);
	}

	/** Reloads the native ads; no native ad service is connected, so none are loaded. */
	public static void loadNativeAds2(Activity activity) {
		// Synchronized on the list itself, as getListNativeAd is, so a reload cannot interleave
		// with taking an ad.
		synchronized (nativeAds) {
			nativeAds.clear();
		}
	}

	/** The next loaded native ad, or null when none is left. */
	public static ApplovinTO getListNativeAd(Context context) {
		synchronized (nativeAds) {
			// Each ad is handed out once, removed from the head of the queue.
			return nativeAds.isEmpty() ? null : nativeAds.remove(0);
		}
	}

	public static ApplovinTO getNativeAd(Context context, String placement) {
		// The placement is ignored, and every caller draws from the same queue.
		return getListNativeAd(context);
	}
}
