/*
 * Shows one chapter of text as a full-screen reader that turns pages by dragging or tapping. Each
 * chapter is fetched by its index in the manga's child list. A PageTurnRenderer lays the text out
 * onto a current page bitmap and a next page bitmap, and moveBitmap combines the two into
 * displayBitmap, which a single ImageView shows. Touch handling, font changes and the fetch
 * callback all draw into the static page canvases, and background threads run the slide animations
 * while holding the activity's monitor. Changing chapter marks the new chapter as read and saves a
 * recent-reading entry, and font size and screen brightness are kept in private shared
 * preferences.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.recent.manager.RecentManager;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Relies on screenWidth, screenHeight, actionBar, drawerLayout, requestHelper and layoutInflater,
 * which are not declared in this class and so come from BaseActivity.
 */
@SuppressLint("WrongCall")
public class CartoonTextActivity extends BaseActivity {

	private RelativeLayout topBarLayout;
	private LinearLayout loadingBar;
	private LinearLayout bottomBarLayout;
	private ImageView contentImageView;
	private ImageView backButton;
	private ImageView prePageButton;
	private ImageView fontMinusButton;
	private ImageView fontPlusButton;
	private ImageView forwardPageButton;
	private ImageView fontButton;
	private TextView pageInfoView;
	private TextView titleView;
	private PopupWindow fontPopup;
	private SeekBar brightnessSeekBar;
	private Bundle intentExtras;
	private JsonTO mangaInfo;
	/**
	 * Stays -1 until initParams reads it from the extras. It is also sent as the task code of each
	 * fetch, which notifyDataSetChanged compares against.
	 */
	private int chapterIndex = -1;
	private List<String> pageContents;
	/**
	 * Starts true, but onCreate calls hiddenTopAndBottomBar straight away, so the reader opens
	 * with both bars hidden.
	 */
	private boolean barsVisible = true;

	private PageTurnRenderer pageTurnRenderer;
	private float touchDownX;
	private float touchDownY;
	/**
	 * currentBitmap holds the page on screen, nextBitmap holds the page being turned to, and
	 * displayBitmap is the screen-sized composite of the two that the ImageView shows.
	 */
	private Bitmap currentBitmap, nextBitmap, displayBitmap;
	/**
	 * Holds the renderer's begin position for the current page. Because it is static, every
	 * instance of the activity shares it. A font change feeds it back to the renderer so that
	 * layout restarts at the same text.
	 */
	private static int pageIndex = 0;
	/**
	 * Both canvases are static and wrap currentBitmap and nextBitmap, so any draw into them
	 * changes those bitmaps directly.
	 */
	public static Canvas currentPageCanvas;
	public static Canvas nextPageCanvas;
	Paint paint;
	protected int readState = 0;
	/**
	 * Set to -1 for a leftward drag and 1 for a rightward drag, and reset to 0 on ACTION_UP. This
	 * lets each gesture ask the renderer for at most one turn per direction.
	 */
	int dragDirection = 0;
	long lastEventTime = 0;
	/**
	 * True only when the renderer actually turned a page during the current drag. ACTION_UP uses
	 * it to choose between animating the slide and trying a chapter change.
	 */
	boolean turnEnabled = false;
	private float fontSize;

	private ReadBookChapterDao chapterRecorder;
	private RecentManager recentManager;
	private String chapterTitle;
	private String mangaTitle;
	private String mangaType;
	private Long chapterId;

	/** key值 保存进度条的进度 */
	private SharedPreferences preferences;
	private String preferencesName = "textSharedPreferences_NAME";
	private String brightnessKey = "brightness";
	private String fontSizeKey = "fontSize";

	/** 默认的进度条的值 */
	private int brightnessProgress;
	/**
	 * Falls back to 0 when the system brightness setting cannot be read.
	 */
	private int defaultBrightness = 0;
	private int savedBrightness = 0;
	private float savedFontSize = 0;
	private float defaultFontSize = 50;

	@Override
	protected int setContentLayout() {
		return R.layout.activity_cartoon_text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout work below, so the reader covers the whole screen with no status
		// bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// initParams has to run first, because every later step uses the views and extras it looks
		// up.
		initParams();
		prepareActionBar();
		registerListeners();
		hiddenTopAndBottomBar();
		retrieveData();

		try {
			defaultBrightness = android.provider.Settings.System
					.getInt(getContentResolver(),
							android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e1) {
		}
		// preferences must be assigned here, before iniFontPopupWindow, because that method reads
		// and writes it immediately.
		preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		savedFontSize = preferences.getFloat(fontSizeKey, defaultFontSize);
		savedBrightness = preferences.getInt(brightnessKey, defaultBrightness);
		// Applies the saved level, or the system level on first use, to this window only.
		setScreenBrightness(savedBrightness);

		iniFontPopupWindow();

		// Update status of read book
		chapterRecorder.recordChapter(this, mangaInfo.getId() + "", chapterId + "", mangaType);

		paint = new Paint();

		paint.setAntiAlias(true);

		// All three bitmaps are full-screen RGB_565, so moveBitmap can copy between them with
		// matching rectangles.
		pageTurnRenderer = new PageTurnRenderer(screenWidth,
				screenHeight);

		currentBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Config.RGB_565);

		nextBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Config.RGB_565);

		displayBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Config.RGB_565);

		currentPageCanvas = new Canvas(currentBitmap);
		nextPageCanvas = new Canvas(nextBitmap);
		pageTurnRenderer.setBgBitmap(BitmapFactory.decodeResource(getResources(),
				R.color.mangaAppBgColor));
		pageTurnRenderer.setTextColor(Color.rgb(128, 128, 128));

		// The float from preferences is truncated, so a stored 51.9 would become 51.
		pageTurnRenderer.setTextSize((int) savedFontSize);
	}
	
	private void setScreenBrightness(int brightness) {

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Converts the 0 to 255 scale into the window's 0.0 to 1.0 range. For example, 128 / 255
		// gives about 0.50.
		float f = brightness / 255.0F;
		layoutParams.screenBrightness = f;
		getWindow().setAttributes(layoutParams);
	}

	private OnClickListener buttonClickListener = new OnClickListener() {

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.read_back:
				// The back button and the title finish the activity with the same result code 101,
				// and so does the back key in onKeyDown.
				setResult(101);
				finish();
				break;
			case R.id.cartoon_title:
				setResult(101);
				finish();
				break;
			// 上一章
			case R.id.cartoonPrePage:
				showPreviousChapter();
				break;
			// 下一章
			case R.id.cartoonForwrdPage:
				showNextChapter();
				break;
			// 设置字体
			case R.id.readFont:
				// 弹出字体设置条
				if (fontPopup.isShowing()) {
					fontPopup.dismiss();
				} else {
					// 根据控件的位置，显示在控件的左下角
					fontPopup.showAsDropDown(fontButton);
				}
				break;
			}
		}
	};

	private void retrieveData() {
		// The image stays hidden until notifyDataSetChanged receives the text for this chapter
		// index.
		contentImageView.setVisibility(View.GONE);
		new RetrieveDataService(this).fetchData("http://api.manga.example/mangaapi/android/common/chapter/" + mangaType + "/"
				+ chapterId, String.valueOf(chapterIndex));
	}

	/**
	 * 打开页面初始化参数
	 */
	private void initParams() {
		layoutInflater = LayoutInflater.from(this);
		contentImageView = (ImageView) findViewById(R.id.cartoonContentReader);
		topBarLayout = (RelativeLayout) findViewById(R.id.cartoonTopBar);
		bottomBarLayout = (LinearLayout) findViewById(R.id.cartoonBottomBar);
		titleView = (TextView) findViewById(R.id.cartoon_title);
		prePageButton = (ImageView) findViewById(R.id.cartoonPrePage);
		forwardPageButton = (ImageView) findViewById(R.id.cartoonForwrdPage);
		fontButton = (ImageView) findViewById(R.id.readFont);
		backButton = (ImageView) findViewById(R.id.read_back);
		pageInfoView = (TextView) findViewById(R.id.currentPageInfo);
		loadingBar = (LinearLayout) findViewById(R.id.appLoadingProgressBar);
		intentExtras = this.getIntent().getExtras();
		pageContents = new ArrayList<String>();
		// Without extras, mangaInfo and the other values stay null, and the later calls in
		// onCreate depend on them.
		if (intentExtras != null) {
			mangaInfo = (JsonTO) intentExtras.get(ExtraKeys.EXTRA_JSON_TO);
			chapterIndex = intentExtras.getInt(ExtraKeys.EXTRA_POSITION);
			chapterTitle = intentExtras.getString(ExtraKeys.EXTRA_TITLE);
			mangaTitle = intentExtras.getString(ExtraKeys.EXTRA_CARTOON_PICTURE_TITLE);
			chapterId = intentExtras.getLong(ExtraKeys.EXTRA_ID);
			mangaType = intentExtras.getString(ExtraKeys.EXTRA_TYPE);
		}
		recentManager = new RecentManager(this);
		chapterRecorder = new ReadBookChapterDao(requestHelper);
	}

	/**
	 * 配置进入页面的头部文件
	 */
	private void prepareActionBar() {
		actionBar.setVisibility(View.GONE);
		// The title is parsed as HTML, so markup and entities inside it are rendered.
		String str = mangaTitle.toString();
		titleView.setText(Html.fromHtml(str));
	}

	@SuppressLint("InflateParams")
	private void iniFontPopupWindow() {
		// 用于PopupWindow的View
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.popupwindow_font, null);
		// 创建PopupWindow对象
		fontPopup = new PopupWindow(view);
		// 设置可以获取焦点
		fontPopup.setFocusable(true);

		fontMinusButton = (ImageView) view.findViewById(R.id.font_minus);
		fontPlusButton = (ImageView) view.findViewById(R.id.font_plus);

		// 点击字体缩小
		fontSize = preferences.getFloat(fontSizeKey, defaultFontSize);
		fontMinusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Keeps the size between 30 and 100 in steps of 2. Starting from the default of
				// 50, twenty-five taps on plus reach 100, and ten taps on minus reach 30.
				if (fontSize <= 30) {
				} else {
					fontSize = fontSize - 2;

					pageTurnRenderer.setTextSize((int) fontSize);
					// Setting both the begin and end positions to pageIndex makes refreshPage lay
					// out again from the first character of the current page at the new size.
					pageTurnRenderer.setBeginPosition(pageIndex);
					pageTurnRenderer.setEndPosition(pageIndex);
					postInvalidateUI();

					preferences.edit().putFloat(fontSizeKey, fontSize).commit();
				}
			}
		});

		// 点击字体放大
		fontPlusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (fontSize >= 100) {
				} else {
					fontSize = fontSize + 2;
					pageTurnRenderer.setTextSize((int) fontSize);
					pageTurnRenderer.setBeginPosition(pageIndex);
					pageTurnRenderer.setEndPosition(pageIndex);
					postInvalidateUI();

					preferences.edit().putFloat(fontSizeKey, fontSize).commit();
				}
			}
		});

		// 设置保存的字体
		preferences.edit().putFloat(fontSizeKey, fontSize).commit();

		brightnessSeekBar = (SeekBar) view.findViewById(R.id.light_seekbar);
		// A seek bar range of 0 to 245, shifted by 10 in the listener, gives brightness levels
		// from 10 to 255.
		brightnessSeekBar.setMax(255 - 10);
		brightnessProgress = preferences.getInt(brightnessKey, defaultBrightness);

		// 滑竿事件监听
		brightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// 当拖动滑竿时，屏幕的最高亮度不能小于10，如果让brightnessSeekBar的最小值的为0的话，拖动到最低时，屏幕就会非常暗。
				preferences.edit().putInt(brightnessKey, progress + 10).commit();
				// For example, a progress of 90 stores and applies a brightness of 100, or about
				// 0.39 of full brightness.
				setScreenBrightness(progress + 10);
			}
		});

		// Undoes the +10 shift, so a saved brightness of 100 puts the thumb at 90.
		brightnessSeekBar.setProgress(brightnessProgress - 10);
		preferences.edit().putInt(brightnessKey, brightnessProgress).commit();

		// 设置PopupWindow的宽、高
		fontPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		fontPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置背景图片
		fontPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.read_popupwindow_bg));
		// 点击空白区可关闭popupwindow
		fontPopup.setOutsideTouchable(true);
	}

	private void registerListeners() {
		prePageButton.setOnClickListener(buttonClickListener);
		forwardPageButton.setOnClickListener(buttonClickListener);
		backButton.setOnClickListener(buttonClickListener);
		titleView.setOnClickListener(buttonClickListener);
		fontButton.setOnClickListener(buttonClickListener);

	}

	/**
	 * Shows the top and bottom bars, records that they are visible, and sets the slide-in
	 * animations on both.
	 */
	public void showTopAndBottomBar() {
		topBarLayout.setVisibility(View.VISIBLE);
		bottomBarLayout.setVisibility(View.VISIBLE);
		this.barsVisible = true;
		// 动画
		topBarLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.header_appear));
		bottomBarLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.footer_appear));
	}

	public void hiddenTopAndBottomBar() {
		topBarLayout.setVisibility(View.GONE);
		bottomBarLayout.setVisibility(View.GONE);
		this.barsVisible = false;
		// 动画
		topBarLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.header_disappear));
		bottomBarLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.footer_disappear));
	}

	/**
	 * ShowNextChapter
	 */
	private void showNextChapter() {
		// Moving to the next chapter lowers the index, so index 0 is the last chapter that can be
		// reached this way.
		if (chapterIndex <= 0) {
			ToastUtils.showToastRes(this,
					R.string.prompt_no_more_chapter);
		} else {
			chapterIndex--;
			contentImageView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			// The chapter's type and id come from the child list. The new index is the task code,
			// so a reply for an earlier chapter is ignored.
			new RetrieveDataService(this).fetchData("http://api.manga.example/mangaapi/android/common/chapter/"
					+ mangaInfo.getChild().get(chapterIndex).getType()
					+ "/"
					+ mangaInfo.getChild().get(chapterIndex).getId(), String.valueOf(chapterIndex));
			
			// Update status of read book
			chapterRecorder.recordChapter(this, mangaInfo.getId() + "",
					mangaInfo.getChild().get(chapterIndex).getId() + "", mangaInfo.getType());
		}
	}

	/**
	 * ShowPreviousChapter
	 */
	private void showPreviousChapter() {
		// Moving to the previous chapter raises the index, and the last index of the child list is
		// the limit. With an index of -1, neither branch runs.
		if (chapterIndex == mangaInfo.getChild().size() - 1) {
			ToastUtils.showToastRes(this,
					R.string.prompt_no_prev_chapter);
		} else if (chapterIndex >= 0) {
			chapterIndex++;
			// This check stops the get calls from running past the end of the child list after the
			// increment.
			if (chapterIndex < mangaInfo.getChild().size()) {
				contentImageView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				new RetrieveDataService(this).fetchData("http://api.manga.example/mangaapi/android/common/chapter/"
						+ mangaInfo.getChild().get(chapterIndex).getType()
						+ "/"
						+ mangaInfo.getChild().get(chapterIndex).getId(), String.valueOf(chapterIndex));
				
				// Update status of read book
				chapterRecorder.recordChapter(this, mangaInfo.getId() + "",
						mangaInfo.getChild().get(chapterIndex).getId() + "", mangaInfo.getType());
			}
		}
	}

	@Override
	public synchronized void notifyDataSetChanged(JsonTO jsonResult, int taskCode) {
		// Each chapter request passes its chapter index as the task code, so an answer for a
		// chapter left since is dropped.
		if (taskCode != chapterIndex) {
			return;
		}
		contentImageView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);

		// The list only ever holds the newest chapter text, so its size after this step is 1.
		pageContents.clear();
		pageContents.add(jsonResult.getFictionContent());

		// 设置标题
		chapterTitle = mangaInfo.getChild().get(chapterIndex).getTitle();

		try {
			// Opens the text at position 0, so every chapter begins at its first page.
			pageTurnRenderer.openText(jsonResult.getFictionContent(), 0);
			pageTurnRenderer.draw(currentPageCanvas);
			contentImageView.setImageBitmap(displayBitmap);
			// A distance of 0 copies all of currentBitmap into displayBitmap and none of
			// nextBitmap.
			moveBitmap(0, true);

			pageIndex = pageTurnRenderer.getBeginPosition();

			if (pageContents != null && pageContents.size() > 0) {
				pageInfoView.setText(getString(R.string.chapterLower)
						+ " " + mangaInfo.getChild().get(chapterIndex).getPosition());
			}

		} catch (Exception e) {

		}

		// Saves a recent entry with this chapter's title, id and the current time. This runs even
		// when the drawing above fails.
		RecentTO recentTO = populateRecentTO();
		recentTO.setLatestReadedChapter(chapterTitle);
		recentTO.setChapterID("" + jsonResult.getId() + "");
		recentTO.setWhen_updated(DateFormatter.formatDate(new Date(), ""));
		recentManager.saveRecent(recentTO);
	}

	@Override
	public void onRequestFailed(String errorMessage) {
		// Hides only the spinner. The content image stays hidden, as retrieveData or the chapter
		// switch left it.
		loadingBar.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the renderer while holding the monitor means an animation thread cannot be
		// partway through a draw. The threads check for null after their slide.
		synchronized (this) {
			pageTurnRenderer = null;
		}
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Re-lays out the current page after a font change and redraws it into both page canvases.
	 * With both bitmaps the same, the composite shows that page whatever the offset.
	 */
	public synchronized void postInvalidateUI() {
		try {
			pageTurnRenderer.refreshPage();
			pageIndex = pageTurnRenderer.getBeginPosition();
			pageTurnRenderer.draw(currentPageCanvas);
		} catch (IOException e) {
			Log.e("SeekBarPreference",
					"postInvalidateUI->IOException error", e);
		}
		pageTurnRenderer.draw(nextPageCanvas);
		contentImageView.setImageBitmap(displayBitmap);
		moveBitmap(0, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public synchronized boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			// 点击屏幕
			case MotionEvent.ACTION_DOWN: {
				touchDownX = event.getX();
				touchDownY = event.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Any horizontal move closes the inherited drawers before a possible page turn.
				drawerLayout.closeDrawers();
				// A drag of more than 20 pixels counts as a turn. Leftward drags ask for the next
				// page and rightward drags ask for the previous page.
				if (event.getX() - touchDownX < -20) {
					// dragDirection makes sure the renderer is asked only once, on the first move
					// past the threshold in this direction.
					if (dragDirection != -1) {
						dragDirection = -1;
						try {
							if (pageTurnRenderer.turnToNextPage()) {
								pageIndex = pageTurnRenderer.getBeginPosition();
								pageTurnRenderer.draw(nextPageCanvas);
								turnEnabled = true;
							} else {
								turnEnabled = false;
							}
						} catch (IOException e) {
	
						}
					}
					if (turnEnabled) {
						// A negative offset with isRight true slides the current page left and
						// brings the next page in from the right.
						moveBitmap((int) (event.getX() - touchDownX), true);
					}
				} else if (event.getX() - touchDownX > 20) {
					if (dragDirection != 1) {
						dragDirection = 1;
						try {
							if (pageTurnRenderer.turnToPrevPage()) {
								pageIndex = pageTurnRenderer.getBeginPosition();
								pageTurnRenderer.draw(nextPageCanvas);
								turnEnabled = true;
							} else {
								turnEnabled = false;
							}
						} catch (IOException e) {
	
						}
					}
					if (turnEnabled) {
						// A positive offset with isRight false slides the current page right and
						// brings the next page in from the left.
						moveBitmap((int) (event.getX() - touchDownX), false);
					}
				}
				break;
			}
			// 当手指松开时
			case MotionEvent.ACTION_UP: {
				float x = event.getX();
				float y = event.getY();
				float dx = x - touchDownX;
				float dy = y - touchDownY;
				float xDistance = Math.abs(dx);
				float yDistance = Math.abs(dy);
				// A tap that moves less than 10 pixels in the middle 30% to 70% of the width
				// toggles the bars. Taps with no movement in the left or right 30%, and outside
				// the top and bottom eighths, turn the page without a drag.
				if (xDistance < 10 && yDistance < 10 && x > screenWidth * 3 / 10
						&& x < screenWidth * 7 / 10) {
					if (!barsVisible) {
						showTopAndBottomBar();
					} else {
						hiddenTopAndBottomBar();
					}
				} else if (dx == 0 && dy == 0 && x < screenWidth * 3 / 10 && x > 0 && canMovePageForTouch(y)) {
					// 获取上一页
					prePage(dx);
					if (barsVisible) { // hide top and bottom bar before
										// showing new page
						hiddenTopAndBottomBar();
					}
				} else if (dx == 0 && dy == 0 && x > screenWidth * 7 / 10
						&& x < screenWidth && canMovePageForTouch(y)) {
					// 获取下一页
					nextPage(dx);
					if (barsVisible) {
						hiddenTopAndBottomBar();
					}
				}

				// On a 1080-pixel-wide screen, drags longer than 108 pixels finish the slide. For
				// example, a drag of dx = 300 animates through 300, 400, up to 1000 at 30 ms a
				// frame and then stops at 1080. Shorter drags animate back to an offset of 0.
				if (turnEnabled) {
					if (dx > screenWidth / 10) {
						new Thread() {
							@Override
							public void run() {
								synchronized (CartoonTextActivity.this) {
									for (int leftP = (int) dx; leftP < screenWidth; leftP += 100) {
										moveBitmap(leftP, false);
										try {
											sleep(30);
										} catch (InterruptedException e) {
										}
									}
									moveBitmap(screenWidth, false);
									if (pageTurnRenderer != null) {
										pageTurnRenderer.draw(currentPageCanvas);
									}
								}
							}
						}.start();
					} else if (dx < -screenWidth / 10) {
						new Thread() {
							@Override
							public void run() {
								synchronized (CartoonTextActivity.this) {
									for (int leftP = (int) dx; leftP > -screenWidth; leftP -= 100) {
										moveBitmap(leftP, true);
										try {
											sleep(30);
										} catch (InterruptedException e) {
										}
									}
									moveBitmap(-screenWidth, true);
									if (pageTurnRenderer != null) {
										pageTurnRenderer.draw(currentPageCanvas);
									}
								}
							}
						}.start();
					} else if (dx > 0) {
						new Thread() {
							@Override
							public void run() {
								synchronized (CartoonTextActivity.this) {
									for (int leftP = (int) dx; leftP >= 0; leftP -= 100) {
										moveBitmap(leftP, false);
										try {
											sleep(30);
										} catch (InterruptedException e) {
										}
									}
									moveBitmap(0, false);
								}
							}
						}.start();
					} else if (dx < 0) {
						new Thread() {
							@Override
							public void run() {
								synchronized (CartoonTextActivity.this) {
									for (int leftP = (int) dx; leftP <= 0; leftP += 100) {
										moveBitmap(leftP, true);
										try {
											sleep(30);
										} catch (InterruptedException e) {
										}
									}
									moveBitmap(0, true);
								}
							}
						}.start();
					}
				} else {
					// When no page turned, a drag of more than 20 pixels on the first page opens
					// the previous chapter, and the same drag the other way on the last page opens
					// the next chapter.
					if (dx > 20) {
						if (pageTurnRenderer.isFirstPage()) {
							showPreviousChapter();
						}
					} else if (dx < -20) {
						if (pageTurnRenderer.isLastPage()) {
							showNextChapter();
						}
					}
				}
				// Resetting the direction lets the next gesture ask the renderer for a turn again.
				dragDirection = 0;
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean canMovePageForTouch(float y) {
		// On a screen 1920 pixels tall, only taps between y = 240 and y = 1680 can turn the page.
		if (y < screenHeight / 8) {
			return false;
		}
		
		if (y > screenHeight * 7 / 8) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * prePage
	 * 
	 */
	private void prePage(final float dx) {
		// This path is reached from a tap with dx equal to 0, so the slide runs from 0 to the full
		// width in steps of 100 pixels, one every 30 ms.
		try {
			if (pageTurnRenderer.turnToPrevPage()) {
				pageIndex = pageTurnRenderer.getBeginPosition();
				pageTurnRenderer.draw(nextPageCanvas);

				new Thread() {
					@Override
					public void run() {
						synchronized (CartoonTextActivity.this) {
							for (int leftP = (int) dx; leftP < screenWidth; leftP += 100) {
								moveBitmap(leftP, false);
								try {
									sleep(30);
								} catch (InterruptedException e) {
								}
							}
							moveBitmap(screenWidth, false);
							// The renderer may have been cleared by onDestroy during the slide, so
							// it is checked before the final draw into the current canvas.
							if (pageTurnRenderer != null) {
								pageTurnRenderer.draw(currentPageCanvas);
							}
						}
					}
				}.start();
			} else if (pageTurnRenderer.isFirstPage()) {

			}
		} catch (IOException e) {

		}
	}

	/**
	 * nextPage
	 * 
	 */
	private void nextPage(final float dx) {
		// Mirrors prePage: after a successful turn, it slides from 0 to minus the full width and
		// then draws the new page into the current canvas.
		try {
			if (pageTurnRenderer.turnToNextPage()) {
				pageIndex = pageTurnRenderer.getBeginPosition();
				pageTurnRenderer.draw(nextPageCanvas);

				new Thread() {
					@Override
					public void run() {
						synchronized (CartoonTextActivity.this) {
							for (int leftP = (int) dx; leftP > -screenWidth; leftP -= 100) {
								moveBitmap(leftP, true);
								try {
									sleep(30);
								} catch (InterruptedException e) {
								}
							}
							moveBitmap(-screenWidth, true);
							if (pageTurnRenderer != null) {
								pageTurnRenderer.draw(currentPageCanvas);
							}
						}
					}
				}.start();
			} else if (pageTurnRenderer.isLastPage()) {

			}
		} catch (IOException e) {

		}
	}

	public void moveBitmap(int distance, boolean isRight) {
		// Builds the frame in displayBitmap. For example, with a width of 1080 and isRight true at
		// distance -300, source pixels 300 to 1080 of the current page fill destination 0 to 780,
		// and source pixels 0 to 300 of the next page fill 780 to 1080.
		Canvas canvas = new Canvas(displayBitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (isRight) {
			canvas.drawBitmap(currentBitmap, new Rect(-distance, 0, screenWidth, screenHeight),
					new Rect(0, 0, screenWidth + distance, screenHeight), paint);
			canvas.drawBitmap(nextBitmap, new Rect(0, 0, -distance, screenHeight),
					new Rect(screenWidth + distance, 0, screenWidth, screenHeight), paint);
		} else {
			// For example, with isRight false at distance 300, source pixels 0 to 780 of the
			// current page move to 300 to 1080, and source pixels 780 to 1080 of the next page
			// fill 0 to 300.
			canvas.drawBitmap(currentBitmap, new Rect(0, 0, screenWidth - distance, screenHeight),
					new Rect(distance, 0, screenWidth, screenHeight), paint);
			canvas.drawBitmap(nextBitmap, new Rect(screenWidth - distance, 0, screenWidth, screenHeight),
					new Rect(0, 0, distance, screenHeight), paint);
		}

		// postInvalidate is used because the animation threads call this method away from the UI
		// thread.
		contentImageView.postInvalidate();
	}

	/**
	 * 半角转换为全角
	 * 
	 * @param input
	 * @return
	 */
	public static String ToSBC(String input) {
		// A space (32) becomes 12288, and every other character below 127 is shifted up by 65248.
		// For example, 'A' (65) becomes 65313.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 32) {
				c[i] = (char) 12288;
				continue;
			}
			if (c[i] < 127)
				c[i] = (char) (c[i] + 65248);
		}
		return new String(c);
	}

	/**
	 * 全角转换为半角
	 * 
	 * @param input
	 * @return
	 */
	public static String ToDBC(String input) {
		// Reverses ToSBC: 12288 becomes a space, and characters from 65281 to 65374 are shifted
		// down by 65248. For example, 65313 becomes 'A' (65).
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key, not its auto-repeats, sets result 101 before the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(101);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private RecentTO populateRecentTO() {
		// Copies the shared book fields. notifyDataSetChanged then adds the chapter and time
		// fields.
		RecentTO recentTO = new RecentTO();
		recentTO.setAuthor(mangaInfo.getAuthor());
		recentTO.setTitle(mangaInfo.getTitle());
		recentTO.setType(mangaInfo.getType());
		recentTO.setImageUrl(mangaInfo.getImageUrl());
		recentTO.setBookID(String.valueOf(mangaInfo.getId()));	
		return recentTO;
	}
	
}
