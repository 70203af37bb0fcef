/*
 * Shows one fanwork entry: its text fills an HTML template in a WebView, and its cover image
 * appears in a list below. retrieveData blanks the page and requests the entry, either from a full
 * URL in the extras or from the id of the passed item. notifyDataSetChanged then stores the result
 * in detailItem, which setData and the image list read. A long press on an image opens a yes/no
 * dialog, and yes downloads that image in the background into the device gallery. Leaving by the
 * back key or the back icon sets result code 101.
 */
package com.evrivex.manga.intlnew.business.module.fanwork.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.favorites.manager.FavoritesManager;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class FanworkDetailActivity extends BaseActivity {
	/**
	 * Holds at most one URL, the entry's cover image, which is replaced on each load.
	 */
	private List<String> imageUrls;
	private WebView contentView;
	private ListView imageList;
	private ImageAdapter imageAdapter;
	private LayoutInflater inflater;
	private JsonTO fanworkItem;
	private JsonTO detailItem;
	private Bundle extras;
	private FavoritesManager favoritesDao;
	/**
	 * Starts as the value from the extras and is overwritten by the fetched entry's own update
	 * time.
	 */
	private String updateTime;
	private LinearLayout mainPage;
	private LinearLayout loadingView2;
	private Dialog dialog;
	/**
	 * URL of the image last long-pressed; SaveImageTask reads it when the user confirms the
	 * dialog.
	 */
	private String imageUrl = "";
	private WebSettings webSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
		initListView();
		registerListeners();
		retrieveData();
	}

	private void retrieveData() {
		contentView.loadData("", "text/html", "utf-8");
		mainPage.setVisibility(View.GONE);
		loadingView2.setVisibility(View.VISIBLE);
		// Assumes the intent carries extras; when isMain is absent or false, the request is built
		// from fanworkItem's id, so the EXTRA_JSON_TO item must have been passed.
		if (getIntent().getExtras().getBoolean("isMain", false)) {
			new RetrieveDataService(this).loadFromCache(getIntent().getExtras().getString("fanworkUrl"));
		} else {
			new RetrieveDataService(this).loadFromCache("http://api.comicreader.example/mangaapi/android/fanwork/fanwork/"
					+ fanworkItem.getId());
		}
	}

	private void initParams() {
		inflater = LayoutInflater.from(this);
		mainPage = (LinearLayout) findViewById(R.id.fanworkDetailMainPage);
		loadingView2 = (LinearLayout) findViewById(R.id.appLoadingProgressBar);
		contentView = (WebView) findViewById(R.id.fanworkDetailContent);
		imageList = (ListView) findViewById(R.id.fanworkDetailImgList);
		imageUrls = new ArrayList<String>();
		extras = getIntent().getExtras();
		if (extras != null) {
			updateTime = this.extras.getString("updateTime");
			fanworkItem = (JsonTO) extras.get(ExtraKeys.EXTRA_JSON_TO);
		}
		favoritesDao = new FavoritesManagerImpl(this);
		webSettings = contentView.getSettings();
		// These settings fit the page to the WebView's width, and background colour 0 is fully
		// transparent.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDefaultTextEncodingName("utf-8");
		contentView.setBackgroundColor(0);
	}

	private void prepareActionBar() {
		setupActionBarRightIcon(true, false, false);
		refreshIcon.setVisibility(View.VISIBLE);
		refreshIcon.setOnClickListener(clickListener);
	}

	private void initListView() {
		imageAdapter = new ImageAdapter();
		imageList.setAdapter(imageAdapter);
	}

	private void registerListeners() {
		backIcon.setOnClickListener(clickListener);
	}

	/**
	 * Shared by the back icon, the refresh icon and both dialog buttons, and switches on the
	 * clicked view's id; any exception thrown in a branch is caught and dropped.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				switch (v.getId()) {
				case R.id.showBack:
					setResult(101);
					finish();
					break;
				case R.id.showRefreshIcon:
					ToastUtils.showLongToast(FanworkDetailActivity.this,
							getString(R.string.updating_manga_info));
					retrieveData();
					break;
				case R.id.alertDialogNo:
					dialog.dismiss();
					break;
				case R.id.alertDialogYes:
					new SaveImageTask().execute();
					dialog.dismiss();
					break;
				default:
					break;
				}
			} catch (Exception e) {

			}

		}
	};

	/**
	 * Adapter over imageUrls; each row inflates the image layout and hands its URL to
	 * ImageLoaderHelper.
	 */
	class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fanwork_detail_img_list_item, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.fanworkDetailImgListItemIV);
			if (imageUrls.size() > 0) {
				ImageLoaderHelper.getInstance().display(imageUrls.get(position), image);
			}
			return convertView;
		}
	}

	@Override
	public void onRequestFailed(String extraMsg) {
		// Only the loading view is hidden; the main page is still hidden from retrieveData, so a
		// failed load shows neither.
		loadingView2.setVisibility(View.GONE);
	}

	private void setData() {
		String head;
		try {
			head = getStringFromAssets("fanwork_templet.html");
			String tempSummary;
			tempSummary = detailItem.getSummary();
			// Wraps every paragraph without an image in a textcontent div and leaves image
			// paragraphs as they are; for example <p>Hi</p><p><img src=x></p> becomes <div
			// class="textcontent"><p>Hi</p></div><p><img src=x></p>.
			Pattern pattern = Pattern.compile("<p.*?>.*?</p>", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(tempSummary);
			while (matcher.find()) {
				if (!matcher.group().contains("<img")) {
					tempSummary = tempSummary.replace(matcher.group(), "<div class=\"textcontent\">" + matcher.group()
							+ "</div>");
				}

			}
			// Title and update time are HTML-escaped before insertion, but the summary goes in as
			// markup so that its tags render.
			String content = head.replace("#title#", TextUtils.htmlEncode(detailItem.getTitle()))
					.replace("#updatetime#", TextUtils.htmlEncode(updateTime))
					.replace("#content#", tempSummary);
			// The asset base URL lets relative links in the template resolve to files in the
			// assets folder.
			contentView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
			contentView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					WebView.HitTestResult result = ((WebView) v).getHitTestResult();
					// Only hits on an image open the dialog; for these hit types getExtra holds
					// the image URL.
					if (result.getType() == HitTestResult.IMAGE_TYPE
							|| result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
						Log.e("FanworkDetailActivity", getString(R.string.save_to) + result.getExtra().toString());
						View alertView = inflater.inflate(R.layout.alert_dialog, null);
						TextView title = (TextView) alertView.findViewById(R.id.alertDialogTitle);
						TextView content = (TextView) alertView.findViewById(R.id.alertDialogcontent);
						TextView no = (TextView) alertView.findViewById(R.id.alertDialogNo);
						TextView yes = (TextView) alertView.findViewById(R.id.alertDialogYes);
						title.setText(getString(R.string.save_picture));
						content.setText(getResources().getString(R.string.dialog_saveimage_info));
						no.setText(getString(R.string.no));
						yes.setText(getString(R.string.dialogPositiveButton));
						no.setOnClickListener(clickListener);
						yes.setOnClickListener(clickListener);
						dialog = new Dialog(FanworkDetailActivity.this, R.style.dialog);
						dialog.setContentView(alertView);
						dialog.show();
						dialog.setCanceledOnTouchOutside(true);
						imageUrl = result.getExtra();
					}
					// Returning false leaves the long press unconsumed, so the WebView's own
					// handling still runs.
					return false;
				}
			});
		} catch (Exception e) {
		}
	}

	String getStringFromAssets(String fileName) throws IOException {
		return inputStream2String(getAssets().open(fileName));
	}

	/**
	 * Reads 4096-byte chunks until read returns -1 and decodes each chunk separately with the
	 * platform default charset; the stream is not closed here.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		StringBuffer buff = new StringBuffer();
		byte[] data = new byte[4096];
		while (true) {
			int len = is.read(data);
			if (len == -1) {
				break;
			}
			buff.append(new String(data, 0, len));
		}
		return buff.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void notifyDataSetChanged(JsonTO result, int update) {
		// Expects a non-null result; detailItem must be set and updateTime refreshed before
		// setData runs, because setData reads both.
		detailItem = result;
		loadingView2.setVisibility(View.GONE);
		mainPage.setVisibility(View.VISIBLE);
		updateTime = detailItem.getUpdateTime();
		setActionTile(detailItem.getTitle());
		setData();
		// Cleared first so the list always shows exactly this entry's single image.
		imageUrls.clear();
		imageUrls.add(detailItem.getImageUrl());
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * used to check if the particular manga current user is reading is already
	 * favorited by user
	 */
	public boolean checkIsFavorited() {
		// Looks up the favorites shelf by the entry's type and id; the result is true when at
		// least one row comes back and false for a null or empty list.
		List<BookTO> tableBookList = favoritesDao.findBooks(detailItem.getType(), String.valueOf(detailItem.getId()),
				BookTO.ShelfType.favorites);
		BookTO bookItem = null;
		if (tableBookList != null && tableBookList.size() > 0) {
			bookItem = tableBookList.get(0);
		}
		if (bookItem != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_fanwork_detail;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with result 101; the method returns false for every key, Back included.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(101);
			finish();

		}
		return false;
	}

	public static int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before truncating rounds to the nearest whole number: 30 px at scaledDensity
		// 2.0 gives 15 + 0.5 = 15.5, which truncates to 15.
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// 14 sp at scaledDensity 1.5 gives 21 + 0.5 = 21.5, which truncates to 21.
		return (int) (spValue * scaledDensity + 0.5f);
	}

	/**
	 * Downloads imageUrl in the background and, once that finishes, shows the outcome as a toast
	 * on the UI thread.
	 */
	private class SaveImageTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return saveImage(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showMessage(result);
		}

		protected String saveImage(String... params) {
			InputStream is = null;
			String result = "";
			try {
				// The file name is the text after the last slash, so a URL ending in /pics/cat.jpg
				// yields cat.jpg, which becomes the gallery title.
				int index = imageUrl.lastIndexOf("/");
				String name = imageUrl.substring(index + 1);
				URL url = new URL(imageUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				// The stream is opened only for a 200 response; otherwise is stays null, decoding
				// yields no bitmap, and the message carries the response code.
				if (conn.getResponseCode() == 200) {
					is = conn.getInputStream();
				}
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap == null) {
					return getString(R.string.save_failed) + conn.getResponseCode();
				}
				MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, name, "");
				result = getString(R.string.save_successfully) + name;
			} catch (Exception e) {
				// Any failure, such as a malformed URL or a timeout, becomes a failure message
				// instead of an exception.
				result = getString(R.string.save_failed) + e.getLocalizedMessage();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
					}
				}
			}
			return result;
		}

		protected void showMessage(String result) {
			ToastUtils.showLongToast(FanworkDetailActivity.this, result);
		}
	}

}
