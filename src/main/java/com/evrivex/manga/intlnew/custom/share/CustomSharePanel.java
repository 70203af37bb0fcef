/*
 * Builds a themed share dialog whose grid lists Facebook, Twitter and, in the normal theme,
 * Google+. A tapped item is routed to the matching SDK according to the ShareContent's content
 * mode. The constructor creates the Facebook ShareDialog with a logging callback and inflates the
 * views. show() must then be called: it applies the theme, fills the items list, builds the grid
 * adapter and opens the dialog. The click listener dismisses the dialog first, then shares a link
 * or a photo, with Twitter images read from files under the application's stored location.
 */
package com.evrivex.manga.intlnew.custom.share;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.DialogWindowHelper;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.util.ScreenshotUtils;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CustomSharePanel {
	private Dialog dialog;
	private LayoutInflater inflater;
	private View panelView;
	private TextView titleView;
	private TextView cancelView;
	private GridView gridView;
	private String title;
	private Context context;
	/**
	 * iconIds and labels are parallel arrays. The black pair holds the first two entries of each,
	 * so a grid position means the same network in both themes.
	 */
	private int[] iconIds = new int[] { R.drawable.share_facebook, R.drawable.share_twitter, R.drawable.share_google };
	private String[] labels = new String[] { "Facebook", "Twitter", "Google+" };
	private int[] blackIconIds = new int[] { R.drawable.share_facebook, R.drawable.share_twitter };
	private String[] blackLabels = new String[] { "Facebook", "Twitter" };
	private List<SharePanelItem> items;
	private BaseActivity activity;
	private ShareDialog shareDialog;
	private CallbackManager callbackManager;
	private ShareContent content;
	private String picturePath;

	public CustomSharePanel(Context context, BaseActivity activity, ShareContent content, int titleRes, String picturePath) {
		this.context = context;
		this.title = context.getResources().getString(titleRes);
		this.activity = activity;
		this.content = content;
		this.picturePath = picturePath;
		this.inflater = LayoutInflater.from(context);
		this.callbackManager = CallbackManager.Factory.create();
		this.shareDialog = new ShareDialog(activity);
		// Share outcomes reach facebookCallback through callbackManager.
		shareDialog.registerCallback(callbackManager, facebookCallback);
		this.initViews();
	}

	private void initViews() {
		this.panelView = inflater.inflate(R.layout.sharepanel, null);
		this.titleView = (TextView) panelView.findViewById(R.id.share_panel_title);
		this.cancelView = (TextView) panelView.findViewById(R.id.share_panel_cancel);
		this.gridView = (GridView) panelView.findViewById(R.id.share_panel);

	}

	public void show() {
		// Black uses a dark background with two networks. Normal and any other mode use the white
		// theme with three networks.
		switch (content.getPanelMode()) {
		case Normal:
			this.applyTheme(R.color.white, R.color.share_panel_title_normal_color,
					R.color.share_panel_cancelbg_normal_color, R.color.white, this.iconIds, labels);
			break;
		case Black:
			this.applyTheme(R.color.cartoon_content_topAndBottomBarBg, R.color.white,
					R.color.share_panel_cancelbg_black_color, R.color.share_panel_canceltxt_black_color, blackIconIds,
					blackLabels);
			break;
		default:
			this.applyTheme(R.color.white, R.color.share_panel_title_normal_color,
					R.color.share_panel_cancelbg_normal_color, R.color.white, this.iconIds, labels);
			break;
		}

		titleView.setText(title);
		SharepanelAdapter adapter = new SharepanelAdapter(context, content, items);
		gridView.setAdapter(adapter);
		// A new Dialog is built on every show() call and replaces the reference that the listeners
		// dismiss.
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(panelView);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		// Only cancelable content gets its window sized by DialogWindowHelper. Touches outside the
		// dialog never close it either way.
		if (content.isCancelable()) {
			DialogWindowHelper dialogWindowHelper = new DialogWindowHelper();
			dialogWindowHelper.applyDialogSize(dialog);
		}

		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		gridView.setOnItemClickListener(itemClickListener);

	}

	/**
	 * Rebuilds items from scratch, pairing icons[i] with labels[i], so labels must be at least as
	 * long as icons.
	 */
	private void applyTheme(int viewBgRes, int titleTextRes, int cancelBgRes, int cancelTextRes, int[] icons,
			String[] labels) {
		this.panelView.setBackgroundColor(this.context.getResources().getColor(viewBgRes));
		this.titleView.setTextColor(this.context.getResources().getColor(titleTextRes));
		this.cancelView.setBackgroundColor(this.context.getResources().getColor(cancelBgRes));
		this.cancelView.setTextColor(this.context.getResources().getColor(cancelTextRes));
		items = new ArrayList<SharePanelItem>();
		for (int i = 0; i < icons.length; i++) {
			SharePanelItem item = new SharePanelItem(labels[i], icons[i]);
			items.add(item);
		}
	}

	/**
	 * Outcomes of a Facebook share are only logged.
	 */
	private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d("MangaApp", "Success!");
		}

		@Override
		public void onCancel() {
			Log.d("MangaApp", "Canceled");
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("MangaApp", String.format("Error: %s", error.toString()));
		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TweetComposer.Builder builder = null;
			// The drawable id at the tapped position picks the network; for example, position 1
			// gives share_twitter in either theme.
			int key = iconIds[position];
			// The panel closes before any share UI opens.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (key) {
			case R.drawable.share_facebook:
				switch (content.getContentMode()) {
				case link:
					this.shareLinkToFacebook();
					break;
				case photo:
					this.sharePhotoToFacebook();
					break;
				default:
					break;
				}
				break;
			case R.drawable.share_twitter:
				switch (content.getContentMode()) {
				case photo:
					// A photo tweet always carries the picture description string and the app URL.
					// The picture file is attached only when picturePath is set and the file
					// exists.
					File picturefile = null;
					if (picturePath != null) {
						picturefile = new File(BaseApplication.getInstance().getStoredValue(), picturePath);
					}
					try {
						builder = new TweetComposer.Builder(activity)
								.text(context.getResources().getString(R.string.share_app_picture_description))
								.url(new URL("http://" + context.getResources().getString(R.string.share_app_content_url)));
						if (picturefile != null && picturefile.exists()) {
							builder.image(Uri.fromFile(picturefile));
						}

					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					builder.d();
					break;
				case link:
					try {
						ScreenshotUtils.loadAssetBitmap(context, "logo.png");
						File file = new File(BaseApplication.getInstance().getStoredValue(), "logo.png");
						// The logo is attached when the title equals share_app_content_title or
						// when coverUrl is non-empty; otherwise bookcover.jpg is used.
						if (content.getTitle().equals(context.getResources().getString(R.string.share_app_content_title))
								|| !TextUtils.isEmpty(content.coverUrl)) {
							builder = new TweetComposer.Builder(activity).text(content.getDescription())
									.url(new URL("http://" + content.getLink())).image(Uri.fromFile(file));
						} else {
							File picture = new File(BaseApplication.getInstance().getStoredValue(), "bookcover.jpg");
							// If bookcover.jpg is missing, the click handler waits 3000 ms once
							// and then attaches the file whether or not it has appeared.
							if(!picture.exists()){
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							builder = new TweetComposer.Builder(activity).text(content.getDescription())
									.url(new URL("http://" + content.getLink())).image(Uri.fromFile(picture));

						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					builder.d();
					break;
				default:
					break;
				}
				break;
			// Google+ handles only link content; photo content does nothing here.
			case R.drawable.share_google:
				switch (content.getContentMode()) {
				case link:
					try {
						// The text is the title and the description on separate lines. If no app
						// can handle the intent, a toast is shown instead.
						Intent shareIntent = new PlusShare.Builder(context).a("text/plain")
								.setText(content.getTitle() + "\n" + content.getDescription()).a(Uri.parse(content.getLink())).getIntent();
						activity.startActivityForResult(shareIntent, 0);
					} catch (ActivityNotFoundException e) {
						ToastUtils.showLongToast(context, context.getResources().getString(R.string.share_google_noexists));
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		
		private void shareLinkToFacebook() {
			// If the dialog cannot show link content, nothing happens and no message is shown.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent linkContent = new ShareLinkContent.Builder().b(content.getTitle())
						.a(content.getDescription()).a(Uri.parse(content.getLink())).b(Uri.parse(content.getImageUrl())).build();
				shareDialog.a(linkContent);
			}
		}

		private void sharePhotoToFacebook() {
			// The photo is built from the Bitmap set on the ShareContent.
			SharePhoto photo = new SharePhoto.Builder().setBitmap(content.getBitmap()).build();
			// This local content shadows the panel's ShareContent field for the rest of the
			// method.
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
			if (ShareDialog.canShow(SharePhotoContent.class)) {
				shareDialog.a(content);
			} else {
				// When photo content cannot be shown, a toast with the install_facebook message
				// appears instead.
				ToastUtils.showLongToast(context, context.getString(R.string.install_facebook));
			}
		}

	};

}
