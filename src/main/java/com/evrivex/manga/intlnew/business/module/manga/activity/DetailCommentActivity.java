/*
 * Shows the comments of one book in two tabs, newest and hottest, each a fragment created on first
 * use and afterwards only hidden or shown. The book, language, hot flag, comment id and image URL
 * come from the intent extras. A hot flag of 0 hides the hot tab and the top menu, leaving only
 * the newest list. showFragment switches tabs by hiding both fragments and then adding or showing
 * one in a single transaction. After recreation the fragments are found again by their tags, so
 * they are not added a second time.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.manga.fragment.DetailCommentHotFragment;
import com.evrivex.manga.intlnew.business.module.manga.fragment.DetailCommentNewFragment;
import com.evrivex.manga.intlnew.custom.share.CustomSharePanel;
import com.evrivex.manga.intlnew.custom.share.ShareContent;

/**
 * 详情页评论界面
 */
public class DetailCommentActivity extends BaseActivity {

	/** 最新 ,最热，顶部的最新最热的combox按钮 **/
	private RadioButton newRadioButton, hotRadioButton;

	private View topMenuView;

	private FragmentManager fragmentManager;

	/** 热门评论 **/
	private DetailCommentHotFragment hotFragment;

	/** 最新评论 **/
	private DetailCommentNewFragment newFragment;

	/**
	 * Reused: it first holds the intent extras, then is replaced by the arguments of each newly
	 * created fragment.
	 */
	private Bundle bundle;

	private String language;

	private int commentHotStatus;

	private Long commentDetailId;

	private String bookImgUrl;

	private JsonTO book;

	/** 加载失败主界面 **/
	private LinearLayout networkPromptLayout;

	/** 加载失败主界面刷新 **/
	private Button refreshButton;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.showShareIcon:
				share();
				break;

			case R.id.detailTopMenuNew:
				newRadioButton.setChecked(true);
				hotRadioButton.setChecked(false);
				showFragment(0);
				break;

			case R.id.detailTopMenuHot:
				newRadioButton.setChecked(false);
				hotRadioButton.setChecked(true);
				showFragment(1);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
		if (savedInstanceState != null) {
			newFragment = (DetailCommentNewFragment) fragmentManager.findFragmentByTag("new");
			hotFragment = (DetailCommentHotFragment) fragmentManager.findFragmentByTag("hot");
		}

		// 进入该界面，默认选中最新
		newRadioButton.setChecked(true);
		// The newest tab always opens first, also after recreation.
		showFragment(0);
	}

	private void initParams() {
		newRadioButton = (RadioButton) this.findViewById(R.id.detailTopMenuNew);
		hotRadioButton = (RadioButton) this.findViewById(R.id.detailTopMenuHot);
		topMenuView = this.findViewById(R.id.detailTopView);

		networkPromptLayout = (LinearLayout) this.findViewById(R.id.detail_default_network_prompt_view);
		refreshButton = (Button) networkPromptLayout.findViewById(R.id.default_network_prompt_refresh_btn);
		refreshButton.setOnClickListener(clickListener);

		newRadioButton.setOnClickListener(clickListener);
		hotRadioButton.setOnClickListener(clickListener);
		fragmentManager = getSupportFragmentManager();

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial_narrow.ttf");
		newRadioButton.setTypeface(tf);
		hotRadioButton.setTypeface(tf);

		bundle = this.getIntent().getExtras();
		if (null != bundle) {
			book = (JsonTO) bundle.get(ExtraKeys.EXTRA_JSON_TO);
			language = bundle.getString("language");
			commentHotStatus = bundle.getInt("commentHotStatus");
			commentDetailId = bundle.getLong("commentDetailId");
			bookImgUrl = bundle.getString("bookImgUrl");
		}

		// A missing extra also gives 0, since getInt defaults to 0, so the hot tab stays hidden in
		// that case too.
		if (commentHotStatus == 0) {
			hotRadioButton.setVisibility(View.GONE);
			topMenuView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shares a link to the app, titled with the book name and showing its cover; does nothing when
	 * no book extra was passed.
	 */
	private void share() {
		if (book == null) {
			return;
		}

		ShareContent shareContent = new ShareContent();
		shareContent.setPanelMode(ShareContent.SharePanelMode.Normal);
		shareContent.setContentMode(ShareContent.ShareContentMode.link);
		shareContent.setTitle(book.getTitle());
		shareContent.setDescription(getString(R.string.share_manga_content_description, book.getTitle()));
		shareContent.setLink(getString(R.string.share_app_content_url));
		shareContent.setImageUrl(book.getImageUrl());

		new CustomSharePanel(this, this, shareContent, R.string.share_manga, null).show();
	}

	/**
	 * Index 0 builds the newest list with the language from the extras. Index 1, and the default
	 * branch that also creates the newest fragment, compute the language from the book's views and
	 * type through DeviceInfo. Creating a fragment dereferences the book and the comment id taken
	 * from the extras.
	 */
	public void showFragment(int index) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// 先隐藏所有的fragment
		this.hideFragments(ft);
		switch (index) {
		case 0:
			if (newFragment == null) {
				// 如果未创建,显示最新
				bundle = new Bundle();
				bundle.putString("bookName", book.getTitle());
				bundle.putString("language", language);
				bundle.putLong("commentDetailId", commentDetailId);

				newFragment = new DetailCommentNewFragment();
				newFragment.setArguments(bundle);
				ft.add(R.id.commentdetailContent, newFragment, "new");
			} else {
				ft.show(newFragment);
			}
			break;
		case 1:
			if (hotFragment == null) {
				bundle = new Bundle();
				bundle.putString("bookName", book.getTitle());
				bundle.putString("language", DeviceInfo.getLanguage(this, book.getViews(), book.getType()));
				bundle.putLong("commentDetailId", commentDetailId);

				hotFragment = new DetailCommentHotFragment();
				hotFragment.setArguments(bundle);
				ft.add(R.id.commentdetailContent, hotFragment, "hot");
			} else {
				ft.show(hotFragment);
			}
			break;
		default:
			if (newFragment == null) {
				bundle = new Bundle();
				bundle.putString("bookName", book.getTitle());
				bundle.putString("language", DeviceInfo.getLanguage(this, book.getViews(), book.getType()));
				bundle.putLong("commentDetailId", commentDetailId);

				newFragment = new DetailCommentNewFragment();
				newFragment.setArguments(bundle);
				ft.add(R.id.commentdetailContent, newFragment, "new");
			} else {
				ft.show(newFragment);
			}
			break;
		}
		ft.commit();
	}

	public String getBookImgUrl() {
		return bookImgUrl;
	}

	/**
	 * Hides only fragments that already exist; the caller then shows or adds one in the same
	 * transaction.
	 */
	public void hideFragments(FragmentTransaction transaction) {
		if (newFragment != null) {
			transaction.hide(newFragment);
		}
		if (hotFragment != null) {
			transaction.hide(hotFragment);
		}

	}

	/**
	 * A result code of -2 from a started activity closes this screen as well; the result still
	 * reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case -2:
			finish();
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void prepareActionBar() {
		String title = this.getResources().getString(R.string.CommentTitle);
		setupActionBarRightIcon(true, false, false);
		shareIcon.setVisibility(View.VISIBLE);
		shareIcon.setOnClickListener(clickListener);
		setActionTile(title);
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_commentdetail;
	}
}
