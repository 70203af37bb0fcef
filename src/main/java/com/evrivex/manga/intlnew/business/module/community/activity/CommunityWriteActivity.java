/*
 * Runs the screen for writing a community post: a title and message with inline emoji, camera or
 * gallery pictures, one YouTube video found from a pasted link, and a target group, all sent
 * through CommunityHandler.postTopic. The private onCreate builds the screen in a fixed order:
 * views and group data, then emoji pages, then the picture adapter. The emoji panel and the
 * picture adapter report user actions back as numbered events to the single actionListener, and
 * view clicks, including the buttons of dialogs built later, go to one onClick switch. The chosen
 * pictures live in static state on ImageCompressor (selectedPaths, selectedUris, maxCount) and in
 * the directory that FileStorageUtil clears. This state is reset when the screen is built, after a
 * successful post, and when the user confirms leaving.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.community.adapter.CategoryNameAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.EmojiAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.EmojiPagerAdapter;
import com.evrivex.manga.intlnew.business.module.community.adapter.PictureAdapter;
import com.evrivex.manga.intlnew.business.module.community.to.EmojiItem;
import com.evrivex.manga.intlnew.business.module.community.to.ImageSelection;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiPanel;
import com.evrivex.manga.intlnew.business.module.community.util.FileStorageUtil;
import com.evrivex.manga.intlnew.business.module.community.util.ImageCompressor;
import com.evrivex.manga.intlnew.business.input.LengthLimitWatcher;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.PhotoChooseDialog;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityVideoJsonTo;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;
import com.evrivex.manga.intlnew.usertools.upload.VideoCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the click listener for toolbar buttons, editors and dialog buttons, so every
 * id handled in onClick must be unique across the layout and the inflated dialogs.
 */
public class CommunityWriteActivity extends BaseActivity implements OnClickListener {

	private ViewPager emojiPager;
	private EditText contentEdit, titleEdit;
	private LinearLayout emojiBottomBar;
	private View emojiChoosePanel, photoChoosePanel, videoChoosePanel;
	private Context activityContext;
	/**
	 * Index into the list of emoji adapters, always one less than the pager position, because
	 * pager position 0 is a wrap page; pager position 2 gives adapter 1.
	 */
	private int currentPage = 0;
	private LinearLayout choosePictureLayout;
	private TextView choosePictureText;
	/**
	 * Filled by photo() just before the camera starts and read in onActivityResult; it stays empty
	 * until the first capture.
	 */
	private String photoPath = "";

	private LinearLayout groupLayout;
	private Button groupButton;
	private ListView groupListView;
	private LinearLayout groupDropdownLayout;
	private CategoryNameAdapter groupAdapter;
	/**
	 * Group id sent with the post; it is left out of the dropdown items so the current group is
	 * never offered again.
	 */
	private String groupKey;
	/**
	 * Read from the "communityGroupBy" extra; Init_View calls equals on it, so the starting intent
	 * must carry this extra.
	 */
	private String groupBy;
	private Map<String, String> groupNameMap;
	private ImageView groupArrow;
	private List<String> groupNames;
	/**
	 * 0 means the title editor, 1 the message editor; emoji event 1004 writes into the message
	 * only when this is 1.
	 */
	private int focusedEditorIndex;
	private GridView photoGrid;
	private PictureAdapter imageAdapter;
	private RelativeLayout imageListLayout;
	private TextView selectedImageCountText;

	private Button addLinkButton, cancelLinkButton;
	private TextView videoTimeText, wrongLinkText;
	private EditText videoLinkEdit;
	private RelativeLayout videoLayout;
	private ImageView videoPicture;
	private FrameLayout videoPictureFrame;

	/**
	 * 0 while no video is attached, 1 after a lookup succeeded; btn_video uses it to choose
	 * between showing the preview and opening the link dialog.
	 */
	private int videoState = 0;
	/**
	 * Null whenever the group dropdown is closed; the two group click cases use this null check as
	 * the open or closed toggle.
	 */
	private PopupWindow groupPopup = null;
	private Dialog loadingDialog, logoutDialog;
	private Dialog videoLinkDialog, videoLoadingDialog;
	/**
	 * sessionTimestamp is a 14-digit yyyyMMddHHmmss string made once per screen; it tags this
	 * screen's uploads in the picture adapter and is passed to cancelUploadRequest on exit.
	 */
	private String sessionTimestamp, languageCode;
	/**
	 * Null until a video is found and set to empty strings by deleteImg; postTopic receives
	 * whatever value they hold at that moment.
	 */
	private String videoUrl, thumbnailUrl, videoDuration;

	/**
	 * Sets the context, the session stamp and the language extra before the setup chain, because
	 * setVideo and the post path read these fields later.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		sessionTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		languageCode = getIntent().getStringExtra("language");
		onCreate();
	}

	/**
	 * Init_Data needs emojiBottomBar from Init_View, and Init must run before onResume and the
	 * click handlers use imageAdapter, so these calls must stay in this order.
	 */
	private void onCreate() {
		// Clears the stored picture-limit preference by writing null for AppConfig.pictureMaxKey.
		SharedPrefs.putDefaultPreference(this, AppConfig.pictureMaxKey, (Object) null);
		visibilityActionBar();
		Init_View();
		Init_Data();
		Init();
    }
    
	/**
	 * Binds the views, wires the click and focus listeners, attaches a length watcher to each
	 * editor, loads group titles and ids from CommunityHandler, and decides whether the group
	 * picker can be used.
	 */
	private void Init_View() {
		emojiPager = (ViewPager) findViewById(R.id.vp_emoji);
		contentEdit = (EditText) findViewById(R.id.et_bbs_messagecontext);
		titleEdit = (EditText) findViewById(R.id.et_bbs_messagetitle);
		emojiBottomBar = (LinearLayout) findViewById(R.id.iv_emojibottom);
		emojiChoosePanel = findViewById(R.id.Re_emojichoose);
		photoChoosePanel = findViewById(R.id.Re_photochoose);
		videoChoosePanel = findViewById(R.id.Re_videochoose);
		choosePictureLayout = (LinearLayout) findViewById(R.id.bbs_writes_choosepictrue);
		choosePictureText = (TextView) findViewById(R.id.bbs_writes_choosepictruetext);
		imageListLayout = (RelativeLayout) findViewById(R.id.mangaUpdatesImageRL);
		selectedImageCountText = (TextView) findViewById(R.id.community_write_selectimgnumber);
		videoLayout = (RelativeLayout) findViewById(R.id.community_video_rel);
		videoPictureFrame = (FrameLayout) findViewById(R.id.frame_video_pictrue);
		videoPicture = (ImageView) findViewById(R.id.community_video_pictrue);
		videoTimeText = (TextView) findViewById(R.id.community_video_time);
		groupArrow = (ImageView) findViewById(R.id.community_group_imgoff);
		groupButton = (Button) findViewById(R.id.community_group_all_one);
		groupLayout = (LinearLayout) findViewById(R.id.groupallone);
		contentEdit.setOnClickListener(this);
		titleEdit.setOnClickListener(this);
		videoLayout.setOnClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(this);
		findViewById(R.id.btn_photochose).setOnClickListener(this);
		findViewById(R.id.bbscommuntiyPostBack).setOnClickListener(this);
		findViewById(R.id.bbscommuntiyPostHttp).setOnClickListener(this);
		findViewById(R.id.deleteImg).setOnClickListener(this);
		findViewById(R.id.btn_video).setOnClickListener(this);
		contentEdit.setOnFocusChangeListener(focusListener);
		titleEdit.setOnFocusChangeListener(focusListener);
		contentEdit.addTextChangedListener(new LengthLimitWatcher(this, contentEdit, ExtraKeys.DELAY_LONG_MS));
		titleEdit.addTextChangedListener(new LengthLimitWatcher(this, titleEdit, ExtraKeys.QUALITY_PERCENT));
		groupNameMap = CommunityHandler.getInstance().getGroupTitles(this);
		groupAdapter = new CategoryNameAdapter(getActivity(), groupNameMap);
		groupNames = CommunityHandler.getInstance().getGroupIds(this);
		groupBy = getIntent().getStringExtra("communityGroupBy");
		groupKey = getIntent().getStringExtra("groupKey");
		// In "group" mode with the "bug" key the button only shows the resolved title and gets no
		// click listener, so the group cannot be changed and groupKey keeps the intent value.
		if (groupBy.equals("group") && "bug".equals(groupKey)) {
			groupButton.setText(CommunityHandler.getInstance().resolveGroupTitle(groupNameMap, groupKey));
		} else {
			// A missing or empty key falls back to "mangadis" so that postTopic and
			// setDataByAdapter always have a key.
			groupKey = TextUtils.isEmpty(groupKey) ? "mangadis" : groupKey;
			setDataByAdapter();
			groupLayout.setOnClickListener(this);
			findViewById(R.id.community_group_all_one).setOnClickListener(this);
			// Only in "group" mode is the button relabelled; in any other mode it keeps the text
			// from the layout.
			if (groupBy.equals("group")) {
				groupButton.setText(CommunityHandler.getInstance().resolveGroupTitle(groupNameMap, groupKey));
			}
		}
	}

	/**
	 * Builds the emoji pages through EmojiPanel, which also returns the page indicator views, and
	 * wires a pager whose first and last pages act only as bounce points.
	 */
	private void Init_Data() {
		panelManager = new EmojiPanel(activityContext, emojiBottomBar, actionListener);
		emojiPageIndicators = panelManager.build();
		ArrayList<View> pages = panelManager.getPages();
		emojiPager.setAdapter(new EmojiPagerAdapter(pages));
		// Pager item 1 is the first real emoji page, so currentPage starts at 0 to match it.
		emojiPager.setCurrentItem(1);
		currentPage = 0;
		emojiPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position - 1;
				panelManager.selectIndicator(position);
				// The size of the indicator list is used as the page count. With five pager items
				// (0 to 4), landing on 0 moves to 1 and landing on 4 moves to 3, and that
				// indicator is set to the d2 background.
				if (position == emojiPageIndicators.size() - 1 || position == 0) {
					if (position == 0) {
						emojiPager.setCurrentItem(position + 1);
						emojiPageIndicators.get(1).setBackgroundResource(R.drawable.d2);
					} else {
						emojiPager.setCurrentItem(position - 1);
						emojiPageIndicators.get(position - 1).setBackgroundResource(R.drawable.d2);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Runs on both gaining and losing focus, so focusedEditorIndex holds whatever the last
	 * callback set. Only a gain hides the three panels.
	 */
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				photoChoosePanel.setVisibility(View.GONE);
				emojiChoosePanel.setVisibility(View.GONE);
				videoChoosePanel.setVisibility(View.GONE);
			}
			// Any view other than the two editors leaves the index at 0, so emoji go to the title
			// by default.
			focusedEditorIndex = 0;
			switch (v.getId()) {
				case R.id.et_bbs_messagetitle:
					focusedEditorIndex = 0;
					break;
				case R.id.et_bbs_messagecontext:
					focusedEditorIndex = 1;
					break;
			}
		}
	};

	/**
	 * Assigned in Init_Data; the indicator list comes from panelManager.build() and is indexed by
	 * pager position.
	 */
	private EmojiPanel panelManager;
	private ArrayList<ImageView> emojiPageIndicators;

	/**
	 * The keyboard is hidden through the clicked view's window token before a panel is shown, so
	 * the panel and the keyboard are not open together.
	 */
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
			case R.id.btn_face:
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				// The emoji panel is shown 250 ms later through a Handler created on the main
				// thread, after the hide request; the photo button works the same way.
				new Handler().postDelayed(showEmojiPanelTask, 250);
				break;
			case R.id.btn_photochose:
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				new Handler().postDelayed(showPhotoPanelTask, 250);
				break;
			case R.id.btn_video:
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				// Closes all panels first; a video that is already attached (videoState 1) shows
				// its preview, otherwise the link dialog opens.
				setVisible(0);
				if (videoState == 1) {
					setVisible(5);
				} else {
					setVideo();
				}
				break;
			// Removing the video clears the URL, thumbnail and duration to empty strings and the
			// preview image, and shows the add-video row again.
			case R.id.deleteImg:
				videoState = 0;
				videoUrl = thumbnailUrl = videoDuration = "";
				videoPicture.setImageDrawable(null);
				videoPictureFrame.setVisibility(View.GONE);
				videoLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.community_video_rel:
				setVisible(0);
				setVideo();
				break;
			// Works the same as the hardware back key in onKeyDown: type 0 when pictures are still
			// pending, type 1 when anything was entered, and otherwise it leaves at once with
			// result 1002.
			case R.id.bbscommuntiyPostBack:
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				List<ImageSelection> list = imageAdapter.getPictures();
				boolean showLaterDialog = false;
				// A picture whose isChecked is false, or any entry in the static selectedPaths,
				// counts as pending.
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).isChecked()) {
						showLaterDialog = true;
						break;
					}
				}
				showLaterDialog = ImageCompressor.selectedPaths.size() > 0 ? true : showLaterDialog;
				if (showLaterDialog) {
					showLogOutDialog(0);
				} else {
					// It finishes without asking only if there are no pictures, both editors are
					// empty and no video thumbnail is set.
					if (list.size() <= 0 && titleEdit.getText().toString().equals("")
							&& contentEdit.getText().toString().equals("") && videoPicture.getDrawable() == null) {
						setResult(1002, new Intent(this, CommunityActivity.class));
						finish();
					} else {
						showLogOutDialog(1);
					}
				}
				break;
			// Only the trimmed message is required; a message of spaces only is rejected, while an
			// empty title is allowed.
			case R.id.bbscommuntiyPostHttp:
				String subject = titleEdit.getText().toString().trim();
				String message = contentEdit.getText().toString().trim();
				if ("".equals(message)) {
					ToastUtils.showLongToastRes(activityContext, R.string.CommentNoEdit);
					return;
				}
				List<ImageSelection> images = imageAdapter.getPictures();
				// Posting is refused with the "back later" message while any picture is unchecked
				// or selectedPaths still holds entries.
				boolean hasTempFiles = false;
				for (int i = 0; i < images.size(); i++) {
					if (!images.get(i).isChecked()) {
						hasTempFiles = true;
						break;
					}
				}
				hasTempFiles = ImageCompressor.selectedPaths.size() > 0 ? true : hasTempFiles;
				if (hasTempFiles) {
					ToastUtils.showLongToastRes(this, R.string.community_write_back_later);
					return;
				}
				// Posting also stops with the post_delay message when shouldRefreshLikes returns
				// false; nothing is sent in that case.
				if (!CommunityHandler.getInstance().shouldRefreshLikes(this)) {
					ToastUtils.showLongToastRes(this, R.string.post_delay);
					return;
				}

				// Keys are gathered in the adapter's picture order by looking up each path in
				// getUploadedTitles; a path missing from the map adds null.
				List<String> imageKeys = new ArrayList<>();
				Map<String, String> keyMap = imageAdapter.getUploadedTitles();
				List<ImageSelection> pictures = imageAdapter.getPictures();
				for (int i = 0; i < pictures.size(); i++) {
					imageKeys.add(keyMap.get(pictures.get(i).getPath()));
				}
				// The loading dialog cannot be cancelled, so the screen stays blocked until one of
				// the callbacks dismisses it.
				loadingDialog = new Dialog(this, R.style.dialog);
				View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
				TextView textView = (TextView) view.findViewById(R.id.tv_dialog_loading);
				textView.setText(R.string.community_write_post_dialog);
				loadingDialog.setContentView(view);
				loadingDialog.show();
				loadingDialog.setCancelable(false);
				CommunityHandler.getInstance().postTopic(this, subject, message, languageCode, groupKey, videoUrl,
						thumbnailUrl, videoDuration, imageKeys, new CommunityCallback() {
					// Stores the post time, clears the static picture state, bitmaps and formats
					// directory, and returns result 1003 with the group mode, plus the group key
					// in "group" mode.
					public void onSuccess(CommunityJsonTO result) {
						SharedPrefs.putDefaultPreference(activityContext, PrefKeys.KEY_COMMUNITY_POST_TIME, Long.valueOf(System.currentTimeMillis()));
						ImageCompressor.selectedUris.clear();
						ImageCompressor.selectedPaths.clear();
						ImageCompressor.maxCount = 0;
						imageAdapter.recycleAllBitmaps();
						FileStorageUtil.clearFormatsDir();
						Intent i = new Intent(CommunityWriteActivity.this, CommunityActivity.class);
						i.putExtra("communityGroupBy", groupBy);
						if (groupBy.equals("group")) {
							i.putExtra("groupKey", groupKey);
						}
						setResult(1003, i);
						loadingDialog.dismiss();
						finish();
					}

					// On failure only the dialog is closed; the title, message and pictures stay
					// so the user can try again.
					public void onFailure(Exception exception) {
						loadingDialog.dismiss();
					}
				});
				break;
			// The button and its surrounding layout toggle the dropdown in the same way; the item
			// list is rebuilt before each opening so it leaves out the current key.
			case R.id.community_group_all_one:
				if (groupPopup != null) {
					groupArrow.setImageResource(R.drawable.groupoff);
					groupPopup.dismiss();
					groupPopup = null;
				} else {
					setDataByAdapter();
					showWindow(v);
				}
				break;
			case R.id.groupallone:
				if (groupPopup != null) {
					groupArrow.setImageResource(R.drawable.groupoff);
					groupPopup.dismiss();
					groupPopup = null;
				} else {
					setDataByAdapter();
					showWindow(v);
				}
				break;
			// Acts only while the leave dialog is showing. Both types clear the shared picture
			// state and cancel this session's upload request by timestamp; type 0 also cancels all
			// uploads.
			case R.id.alertDialogYes:
				if (logoutDialog.isShowing()) {
					imageAdapter.setRunning(false);
					ImageCompressor.selectedUris.clear();
					ImageCompressor.selectedPaths.clear();
					ImageCompressor.maxCount = 0;
					FileStorageUtil.clearFormatsDir();
					imageAdapter.recycleAllBitmaps();
					if (dialogType == 0) {
						CommunityHandler.getInstance().cancelAllUploads();
					}
					CommunityHandler.getInstance().cancelUploadRequest(this, sessionTimestamp);
					logoutDialog.dismiss();
					setResult(1002, new Intent(this, CommunityActivity.class));
					finish();
				}
				break;
			case R.id.alertDialogNo:
				if (logoutDialog.isShowing()) {
					logoutDialog.dismiss();
				}
				break;
			// Tapping either editor closes the emoji, photo and video panels.
			case R.id.et_bbs_messagetitle:
				setVisible(0);
				break;
			case R.id.et_bbs_messagecontext:
				setVisible(0);
				break;
		}
	}

	/**
	 * Hides the video panel, preview and add row (mode 6) and builds a new link dialog on each
	 * call; Add does nothing while the link field is empty.
	 */
	@SuppressLint("InflateParams")
	private void setVideo() {
		setVisible(6);
		videoLinkDialog = new Dialog(getActivity(), R.style.dialog);
		View videolink = layoutInflater.inflate(R.layout.community_video, null);
		addLinkButton = (Button) videolink.findViewById(R.id.community_btn_add_link);
		cancelLinkButton = (Button) videolink.findViewById(R.id.community_btn_cancel_link);
		videoLinkEdit = (EditText) videolink.findViewById(R.id.community_pastelink);
		wrongLinkText = (TextView) videolink.findViewById(R.id.community_wrong_link);
		TextView videotext1 = (TextView) videolink.findViewById(R.id.community_videotext1);
		videotext1.getPaint().setFakeBoldText(true);
		cancelLinkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				videoLinkDialog.dismiss();
			}
		});
		addLinkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!videoLinkEdit.getText().toString().equals("")) {
					videoLoadingDialog = new Dialog(CommunityWriteActivity.this, R.style.dialog);
					View loadingDialog = getLayoutInflater().inflate(R.layout.dialog_loading, null);
					videoLoadingDialog.setContentView(loadingDialog);
					videoLoadingDialog.show();
					videoLoadingDialog.setCancelable(false);
					// Clears any earlier error before a new lookup, so a stale message does not
					// stay on screen.
					wrongLinkText.setText("");
					getVideoLink();
				}
			}
		});
		videoLinkDialog.setContentView(videolink);
		videoLinkDialog.show();
	}

	/**
	 * Parsed id of the most recent link; it is reset to null at the start of every parse.
	 */
	private String videoId = null;

	/**
	 * Takes the text after the last "=", or after the last "/" when there is no "=": "watch?v=abc"
	 * gives "abc", "a/b/abc" gives "abc", and text with neither gives the whole string.
	 */
	private void getVideoLink() {
		String origin = videoLinkEdit.getText().toString();
		videoId = null;
		try {
			int lastNumber = origin.lastIndexOf("=") + 1;
			if (lastNumber < 1) {
				videoId = origin.substring(origin.lastIndexOf("/") + 1, origin.length());
			} else {
				videoId = origin.substring(lastNumber, origin.length());
			}
		} catch (Exception exception) {
		}
		// A link ending in "=" or "/" yields an empty id, so the error is shown and the link
		// dialog stays open.
		if (videoId.equals("")) {
			videoLoadingDialog.dismiss();
			wrongLinkText.setText(R.string.wronglink);
		} else {
			// Looks up the id through CommunityHandler; a result with no items is treated as a
			// wrong link.
			CommunityHandler.getInstance().fetchYoutubeVideo(getActivity(), videoId, new VideoCallback() {
				public void onSuccess(CommunityVideoJsonTo result) {
					if (result.getItems().size() > 0) {
						videoLoadingDialog.dismiss();
						videoLinkDialog.dismiss();
						setVisible(5);
						String thumbnail = null;
						// Picks the first thumbnail present in the order maxres, standard, high,
						// medium.
						if (result.getItems().get(0).getSnippet().getThumbnails().getMaxres() != null) {
							thumbnail = result.getItems().get(0).getSnippet().getThumbnails().getMaxres().getUrl();
						} else if (result.getItems().get(0).getSnippet().getThumbnails().getStandard() != null) {
							thumbnail = result.getItems().get(0).getSnippet().getThumbnails().getStandard().getUrl();
						} else if (result.getItems().get(0).getSnippet().getThumbnails().getHigh() != null) {
							thumbnail = result.getItems().get(0).getSnippet().getThumbnails().getHigh().getUrl();
						} else if (result.getItems().get(0).getSnippet().getThumbnails().getMedium() != null) {
							thumbnail = result.getItems().get(0).getSnippet().getThumbnails().getMedium().getUrl();
						} 
						if (thumbnail != null) {
							// The duration is an ISO 8601 value such as "PT4M13S": dropping the
							// first two characters and replacing H and M with ":" and S with
							// nothing gives "4:13", and "PT1H2M3S" gives "1:2:3".
							String videoDuration = result.getItems().get(0).getContentDetails().getDuration().substring(2).replace("H", ":").replace("M", ":").replace("S", "");
							videoTimeText.setText(videoDuration);
							videoState = 1;
							// videoUrl is rebuilt from the parsed id rather than the pasted text,
							// and videoState 1 makes btn_video show this preview next time.
							videoUrl = "https://www.youtube.com/watch?v=" + videoId;
							thumbnailUrl = thumbnail;
							// Assigned through the outer instance because the local variable has
							// the same name as the field.
							CommunityWriteActivity.this.videoDuration = videoDuration;
							ImageLoaderHelper.getInstance().displayRaw(thumbnail, videoPicture, R.drawable.ic_img_loading_small, R.drawable.ic_img_loading_small);
						} else {
							wrongLinkText.setText(R.string.wronglink);
							videoLoadingDialog.dismiss();
						}
					} else {
						wrongLinkText.setText(R.string.wronglink);
						videoLoadingDialog.dismiss();
					}
				}

				// Both error callbacks close only the loading dialog and show the network message;
				// the link dialog stays open.
				public void onRequestError(Exception exception) {
					videoLoadingDialog.dismiss();
					ToastUtils.showLongToastRes(getActivity(), R.string.network_unavailabe);
				}

				@Override
				public void onFailure(Exception exception) {
					videoLoadingDialog.dismiss();
					ToastUtils.showLongToastRes(getActivity(), R.string.network_unavailabe);
				}
			});
		}
	}

	/**
	 * Modes 0 to 3 choose which of the emoji, photo and video panels is visible. Modes 4 to 6
	 * change only the video panel, preview frame and add row, and other values change nothing.
	 */
	public void setVisible(int type) {
		switch (type) {
			case 0:
				emojiChoosePanel.setVisibility(View.GONE);
				photoChoosePanel.setVisibility(View.GONE);
				videoChoosePanel.setVisibility(View.GONE);
				break;
			case 1:
				emojiChoosePanel.setVisibility(View.GONE);
				photoChoosePanel.setVisibility(View.VISIBLE);
				videoChoosePanel.setVisibility(View.GONE);
				break;
			case 2:
				emojiChoosePanel.setVisibility(View.VISIBLE);
				photoChoosePanel.setVisibility(View.GONE);
				videoChoosePanel.setVisibility(View.GONE);
				break;
			case 3:
				emojiChoosePanel.setVisibility(View.GONE);
				photoChoosePanel.setVisibility(View.GONE);
				videoChoosePanel.setVisibility(View.VISIBLE);
				break;
			case 4:
				videoPictureFrame.setVisibility(View.GONE);
				videoLayout.setVisibility(View.VISIBLE);
				break;
			case 5:
				videoChoosePanel.setVisibility(View.VISIBLE);
				videoPictureFrame.setVisibility(View.VISIBLE);
				videoLayout.setVisibility(View.GONE);
				break;
			case 6:
				videoChoosePanel.setVisibility(View.GONE);
				videoPictureFrame.setVisibility(View.GONE);
				videoLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Builds the dropdown only when none is open. It is as wide as groupLayout and anchored below
	 * it, and a background drawable with outside touch enabled lets a tap outside close it.
	 */
	public void showWindow(View view) {
		if (groupPopup == null) {
			groupArrow.setImageResource(R.drawable.groupup);
			groupDropdownLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mypinner_dropdown, null);
			groupListView = (ListView) groupDropdownLayout.findViewById(R.id.listView);
			groupListView.setAdapter(groupAdapter);
			groupPopup = new PopupWindow(view);
			groupPopup.setWidth(groupLayout.getWidth());
			groupPopup.setHeight(LayoutParams.WRAP_CONTENT);
			groupPopup.setBackgroundDrawable(new BitmapDrawable());
			groupPopup.setOutsideTouchable(true);
			groupPopup.setFocusable(true);
			groupPopup.setContentView(groupDropdownLayout);
			groupPopup.showAsDropDown(groupLayout);
			groupListView.setDividerHeight(0);
			groupListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The tapped item comes from the adapter's current list, which already
						// leaves out the old key, so the new groupKey always differs from the one
						// shown before.
						String itemText = groupAdapter.getItems().get(position);
						groupKey = itemText;
						groupButton.setText(CommunityHandler.getInstance().resolveGroupTitle(groupNameMap, groupKey));
						groupArrow.setImageResource(R.drawable.groupoff);
						groupPopup.dismiss();
						groupPopup = null;
					}
				});
			// Dismissing by an outside tap skips the item handler, so this listener resets the
			// arrow and the field to keep the open and close toggle right.
			groupPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						groupArrow.setImageResource(R.drawable.groupoff);
						if (groupPopup != null) {
							groupPopup = null;
						}
					}
				});
		}
	}

	/**
	 * Set by showLogOutDialog and read when Yes is tapped: 0 means pending uploads, 1 means unsent
	 * text or media.
	 */
	private int dialogType;

	/**
	 * A new dialog is made on each call; its No and Yes views use ids that this activity's onClick
	 * handles, so they must keep those ids.
	 */
	private void showLogOutDialog(int type) {
		dialogType = type;
		LayoutInflater inflater = getLayoutInflater();
		View logoutView = inflater.inflate(R.layout.alert_dialog, null);
		TextView title = (TextView) logoutView.findViewById(R.id.alertDialogTitle);
		TextView messageTextView = (TextView) logoutView.findViewById(R.id.alertDialogcontent);
		TextView noMessageTextView = (TextView) logoutView.findViewById(R.id.alertDialogNo);
		TextView yesLogoutTextView = (TextView) logoutView.findViewById(R.id.alertDialogYes);
		if (dialogType == 0) {
			title.setText(getString(R.string.community_write_back_later));
			messageTextView.setText(getString(R.string.community_write_back_laters));
		} else {
			title.setText(getString(R.string.community_postback_dialog_title));
			messageTextView.setText(getString(R.string.community_postback_dialog_context));
		}
		noMessageTextView.setText(getString(R.string.no));
		yesLogoutTextView.setText(getString(R.string.dialogPositiveButton));
		noMessageTextView.setOnClickListener(this);
		yesLogoutTextView.setOnClickListener(this);
		logoutDialog = new Dialog(this, R.style.dialog);
		logoutDialog.setContentView(logoutView);
		logoutDialog.show();
		logoutDialog.setCanceledOnTouchOutside(false);
	}

	private static final int CHOOSETAKEPHOTO = 1234;

	/**
	 * The capture target is a millisecond-named .jpg in the external storage root; its path is
	 * saved before launch so onActivityResult can add it, and the write grant lets the camera app
	 * fill the shareable URI.
	 */
	public void photo() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), String.valueOf(System.currentTimeMillis()) + ".jpg");
		photoPath = file.getPath();
		Uri imageUri = PhotoChooseDialog.shareableUri(this, file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, CHOOSETAKEPHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case CHOOSETAKEPHOTO:
				if (ImageCompressor.selectedPaths.size() < 8 && resultCode == RESULT_OK) {
					ImageCompressor.selectedPaths.add(photoPath);
					imageListLayout.setVisibility(View.VISIBLE);
					photoGrid.setVisibility(View.GONE);
					imageAdapter.setUploadTag(sessionTimestamp);
					imageAdapter.refresh();
				}
				break;
			default:
				break;
		}
	}

	Runnable showEmojiPanelTask = new Runnable() {
		@Override
		public void run() {
			setVisible(2);
		}
	};
	Runnable showPhotoPanelTask = new Runnable() {
		@Override
		public void run() {
			setVisible(1);
		}
	};

	/**
	 * Clears the static picture state and the formats directory before the adapter exists, so
	 * nothing left from an earlier screen appears. The adapter starts empty, tagged with this
	 * session's stamp, and reports to actionListener.
	 */
	public void Init() {
		photoGrid = (GridView) findViewById(R.id.gv_photoshow);
		photoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ImageCompressor.selectedUris.clear();
		ImageCompressor.selectedPaths.clear();
		ImageCompressor.maxCount = 0;
		FileStorageUtil.clearFormatsDir();
		imageAdapter = new PictureAdapter(this);
		ArrayList<ImageSelection> list = new ArrayList<ImageSelection>();
		imageAdapter.setUploadTag(sessionTimestamp);
		imageAdapter.setPictures(list);
		imageAdapter.setListener(actionListener);
		photoGrid.setAdapter(imageAdapter);
	}

	/**
	 * Re-renders the message through toSpannable so emoji codes show as images again; clearing the
	 * editor first avoids adding the text twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String content = contentEdit.getText().toString();
		if (!content.equals("")) {
			SpannableString spannable = EmojiManager.getInstance().toSpannable(activityContext, content);
			contentEdit.setText("");
			contentEdit.append(spannable);
		}
		if (ImageCompressor.selectedPaths.size() > 0) {
			choosePictureLayout.setVisibility(View.VISIBLE);
		} else {
			// With no static selection, files already in storage are shown and their count is
			// written to both counters.
			List<String> list = FileStorageUtil.listFilePaths();
			if (list != null && list.size() != 0) {
				choosePictureLayout.setVisibility(View.VISIBLE);
				choosePictureText.setText(list.size() + "");
				selectedImageCountText.setText(list.size() + "");
				photoChoosePanel.setVisibility(View.VISIBLE);
				imageAdapter.notifyDataSetChanged();
			}
		}
	}
    
	/**
	 * When returning with selected paths, for example from the gallery list, the adapter is
	 * re-tagged and refreshed and the list view replaces the grid.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (ImageCompressor.selectedPaths.size() > 0) {
			imageListLayout.setVisibility(View.VISIBLE);
			photoGrid.setVisibility(View.GONE);
			imageAdapter.setUploadTag(sessionTimestamp);
			imageAdapter.refresh();
		}
	}
    
	/**
	 * Only the first back press is handled and consumed, with the same rules as the back button;
	 * repeats and other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			List<ImageSelection> list = imageAdapter.getPictures();
			boolean showLaterDialog = false;
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).isChecked()) {
					showLaterDialog = true;
					break;
				}
			}
			showLaterDialog = ImageCompressor.selectedPaths.size() > 0 ? true : showLaterDialog;
			if (showLaterDialog) {
				showLogOutDialog(0);
			} else {
				if (list.size() <= 0 && titleEdit.getText().toString().equals("") && contentEdit.getText().toString().equals("") && videoPicture.getDrawable() == null) {
					setResult(1002, new Intent(this, CommunityActivity.class));
					finish();
				} else {
					showLogOutDialog(1);
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Time of the last accepted picture-chooser event, used to ignore taps that come within 1000
	 * ms of it.
	 */
	private long lastClickTime1;

	/**
	 * Receives the numbered events from the emoji panel and the picture adapter: picture count,
	 * removal, emoji key, grid display, selection reset and chooser.
	 */
	private ModuleEventHandler actionListener = new ModuleEventHandler() {
		@Override
		public void handleEvent(int eventCode, Object... params) {
			switch (eventCode) {
				case 1001:
					int size = (Integer) params[0];
					choosePictureText.setText(size + "");
					selectedImageCountText.setText(size + "");
					imageListLayout.setVisibility(View.VISIBLE);
					photoGrid.setVisibility(View.GONE);
					imageAdapter.notifyDataSetChanged();
					break;
				case 1003:
					// params[0] is the file path and params[1] the list position. The counters
					// show size minus one at once, while the list entry is removed on the main
					// looper after the file is deleted on a worker thread.
					final int position = (Integer) params[1];
					final String filePath = (String) params[0];
					final List<ImageSelection> pictures = imageAdapter.getPictures();
					choosePictureText.setText((pictures.size() - 1) + "");
					selectedImageCountText.setText((pictures.size() - 1) + "");
					new Thread(new Runnable() {
						@Override
						public void run() {
							FileStorageUtil.deleteFile(filePath);
							new Handler(getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									pictures.remove(position);
									imageAdapter.recycleBitmapAt(position);
									imageAdapter.setPictures(pictures);
									imageAdapter.notifyDataSetChanged();
								}
							});
						}
					}).start();
					break;
				case 1004:
					// params[0] is the list of per-page emoji adapters and params[1] the tapped
					// position; currentPage chooses the page.
					if (focusedEditorIndex != 1) {
						List<EmojiAdapter> titleAdapters = (List<EmojiAdapter>) params[0];
						EmojiAdapter titleAdapter = titleAdapters.get(currentPage);
						int titlePosition = (Integer) params[1];
						EmojiItem item = (EmojiItem) titleAdapter.getItem(titlePosition);
						if (item.getResId() == R.drawable.face_del_icon) {// delete
							int selection = titleEdit.getSelectionStart();
							String text = titleEdit.getText().toString();
							// substring(selection - 1, selection) takes the character before the
							// cursor. When it is "]" and a "[" comes before it, everything from
							// that "[" up to the cursor is removed as one emoji code, and the
							// method returns without inserting anything.
							if (selection > 0) {
								String text2 = text.substring(selection - 1, selection);
								int start = text.lastIndexOf("[", selection - 1);
								// Example: with "ab[xy]" and the cursor at 6, the character before
								// is "]" and "[" is at index 2, so delete(2, 6) leaves "ab".
								// Otherwise one character is removed and the insert step runs,
								// which acts only when the item has a code.
								if ("]".equals(text2) && start >= 0) { // cancel
									// whole emoji.
									int end = selection;
									titleEdit.getText().delete(start, end);
									return;
								}
								titleEdit.getText().delete(selection - 1, selection);
							}
						}
						// At the end of the text the icon is appended. In the middle, for example
						// "abcd" with the cursor at 2, the editor is rebuilt as "ab", then the
						// icon, then "cd", and the cursor is placed just after the icon.
						if (!TextUtils.isEmpty(item.getCode())) { // insert
							// emoji.
							int selectionStart = titleEdit.getSelectionStart();// get
							// cursor
							// position.
							SpannableString insert = EmojiManager.getInstance().createIconText(CommunityWriteActivity.this, item.getResId(), item.getCode());
							String text = titleEdit.getText().toString();
							if (text.equals("")) {
								titleEdit.append(insert);
							} else {
								if (text.length() == selectionStart) {
									titleEdit.append(insert);
								} else {
									String start = text.substring(0, selectionStart);
									String end = text.substring(selectionStart, text.length());
									SpannableString ss1 = EmojiManager.getInstance().toSpannable(activityContext, start);
									SpannableString ss2 = EmojiManager.getInstance().toSpannable(activityContext, end);
									titleEdit.setText("");
									titleEdit.append(ss1);
									titleEdit.append(insert);
									int index = titleEdit.getText().toString().length();
									titleEdit.append(ss2);
									titleEdit.setSelection(index);
								}

							}
						}
					} else {
						// The message editor follows the same delete and insert rules as the title
						// branch above.
						List<EmojiAdapter> adapters = (List<EmojiAdapter>) params[0];
						EmojiAdapter adapter = adapters.get(currentPage);
						int contentPosition = (Integer) params[1];
						EmojiItem item = (EmojiItem) adapter.getItem(contentPosition);
						if (item.getResId() == R.drawable.face_del_icon) {// delete
							int selection = contentEdit.getSelectionStart();
							String text = contentEdit.getText().toString();
							if (selection > 0) {
								// The "]" check works the same way as for the title: it looks
								// only at the character before the cursor.
								String text2 = text.substring(selection - 1, selection);
								int start = text.lastIndexOf("[", selection - 1);
								if ("]".equals(text2) && start >= 0) { // cancel
									// whole emoji.
									int end = selection;
									contentEdit.getText().delete(start, end);
									return;
								}
								contentEdit.getText().delete(selection - 1, selection);
							}
						}
						if (!TextUtils.isEmpty(item.getCode())) { // insert
							// emoji.
							int selectionStart = contentEdit.getSelectionStart();// get
							// cursor
							// position.
							SpannableString insert = EmojiManager.getInstance().createIconText(CommunityWriteActivity.this, item.getResId(), item.getCode());
							String text = contentEdit.getText().toString();
							if (text.equals("")) {
								contentEdit.append(insert);
							} else {
								if (text.length() == selectionStart) {
									contentEdit.append(insert);
								} else {
									String start = text.substring(0, selectionStart);
									String end = text.substring(selectionStart, text.length());
									SpannableString ss1 = EmojiManager.getInstance().toSpannable(activityContext, start);
									SpannableString ss2 = EmojiManager.getInstance().toSpannable(activityContext, end);
									contentEdit.setText("");
									contentEdit.append(ss1);
									contentEdit.append(insert);
									int index = contentEdit.getText().toString().length();
									contentEdit.append(ss2);
									contentEdit.setSelection(index);
								}
							}
						}
					}
					break;
				// Switches from the selected-image list back to the photo grid.
				case 1005:
					imageListLayout.setVisibility(View.GONE);
					photoGrid.setVisibility(View.VISIBLE);
					imageAdapter.notifyDataSetChanged();
					break;
				// Clears both flags on every picture with a matching path and resets the adapter
				// load mode to "0".
				case 1007:
					ImageSelection imageSelection = (ImageSelection) params[0];
					List<ImageSelection> isList = imageAdapter.getPictures();
					for (int i = 0; i < isList.size(); i++) {
						if (isList.get(i).getPath().equals(imageSelection.getPath())) {
							isList.get(i).setChecked(false);
							isList.get(i).setSelected(false);
						}
					}
					imageAdapter.setLoadMode("0");
					imageAdapter.notifyDataSetChanged();
					break;
				// Chooser event 1001 opens the gallery list with the current picture count, and
				// event 1002 starts the camera.
				case 1008:
					if ((System.currentTimeMillis() - lastClickTime1) > 1000) {
						new PhotoChooseDialog(CommunityWriteActivity.this, "0", new ModuleEventHandler() {
							@Override
							public void handleEvent(int eventCode, Object... params) {
								switch (eventCode) {
									case 1001:
										Intent intent = new Intent(CommunityWriteActivity.this, PictrueListActivity.class);
										intent.putExtra("number", imageAdapter.getPictures().size());
										startActivity(intent);
										break;
									case 1002:
										photo();
										break;
								}
							}
						}).show();
						lastClickTime1 = System.currentTimeMillis();
					}
					break;
			}
		}
	};

	/**
	 * Gives the base activity the layout to inflate for this screen.
	 */
	@Override
	protected int setContentLayout() {
		return R.layout.activity_communtiy_write;
	}

	/**
	 * Maps a localized group title to 1 to 4 by string comparison; any other text, including
	 * another language's title, gives 0.
	 */
	public int getGroupByPosition(String groupBy) {
		int position = 0;
		if (groupBy.equals(getResources().getString(R.string.group_manga_discussion_title))) {
			position = 1;
		} else if (groupBy.equals(getResources().getString(R.string.group_original_fanwork_title))) {
			position = 2;
		} else if (groupBy.equals(getResources().getString(R.string.group_mange_recommendation_title))) {
			position = 3;
		} else if (groupBy.equals(getResources().getString(R.string.group_offtopic_entertainment_title))) {
			position = 4;
		}
		return position;
	}

	/**
	 * Copies the group ids and removes the current key; ids [a, b, c] with key b give [a, c], and
	 * a key not in the list leaves all ids.
	 */
	private void setDataByAdapter() {
		List<String> itemList = new ArrayList<>();
		itemList.addAll(groupNames);
		itemList.remove(groupKey);
		groupAdapter.setItems(itemList);
	}
}
