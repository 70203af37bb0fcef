/*
 * Shows one game gift's details and lets the user claim and copy its code. onCreate binds the
 * views, sets the action bar, requests the gift detail and wires the click listener. The content
 * stays hidden until notifyDataSetChanged receives status 1 and initViews fills it. A claim sends
 * a second request, answered with status 2, which then reloads the detail from cache so that any
 * other status refreshes the remaining count. Back and the "MY CODE" button both restart
 * GameGiftActivity at a tab index instead of only closing this screen.
 */
package com.evrivex.manga.intlnew.business.module.gamegift.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

@SuppressLint("NewApi")
public class GameGiftDetailActivity extends BaseActivity {
	private ImageView coverImage;
	private TextView titleView;
	private TextView summaryView;
	private TextView typeView;
	private TextView viewsView;
	private LinearLayout getCodeLayout;
	private Button getCodeButton;
	private TextView codePromptView;
	private TextView codeInfoView;
	private Button copyButton;

	private ScrollView scrollView;

	private Bundle extras;
	private String giftId;
	/**
	 * Tab index to return to on back: the redeem list passes 0 and the code list passes 2, and it
	 * stays 0 when the extra is absent because Bundle.getInt defaults to 0.
	 */
	private int fromType;

	private ClipboardManager clipboardManager = null;

	/**
	 * Replaced by every response in notifyDataSetChanged, so after a code response it holds that
	 * message until the cache reload replaces it again.
	 */
	private JsonTO detail;
	/**
	 * One listener serves the back icon, the claim button and the copy button, dispatched on view
	 * id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.showBack:
				finishGamegiftDetailActicity();
				break;
			case R.id.get_gamegift_code:
				// A button already labelled "MY CODE" (in any case) sends no request; it opens the
				// gift list at tab index 2 and closes this screen.
				if ("MY CODE".equalsIgnoreCase((getCodeButton.getText()).toString())) {
					Intent intent = new Intent(GameGiftDetailActivity.this, GameGiftActivity.class);
					extras = new Bundle();
					extras.putInt(ExtraKeys.EXTRA_INDEX, 2);
					intent.putExtras(extras);
					startActivity(intent);
					finish();
				} else {
					// Requests a code for the loaded gift, then disables and grays the button; it
					// is re-enabled only in the cache-reload branch of notifyDataSetChanged, and
					// only when its label reads "MY CODE".
					RetrieveDataService service = new RetrieveDataService(GameGiftDetailActivity.this);
					service.requestData("http://api.comics.example/mangaapi/android/gift/getGiftCode/" + channelName
							+ "/" + detail.getId(), "2");
					getCodeButton.setClickable(false);
					getCodeButton.setEnabled(false);
					getCodeButton.setBackgroundColor(getResources().getColor(R.color.gray_light));
				}
				break;
			case R.id.get_gamegift_code_copy:
				// The clipboard service is looked up on the first copy and reused afterwards.
				if (clipboardManager == null) {
					clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				}
				// Copies the text currently in codeInfoView, which is set from the keyword of a
				// code response or of a GOT detail.
				ClipData clipData = ClipData.newPlainText("simple text", codeInfoView.getText());
				clipboardManager.setPrimaryClip(clipData);
				ToastUtils.showLongToastRes(GameGiftDetailActivity.this, R.string.prompt_copied);
				break;
			}
		}
	};

	/**
	 * Span that opens its URL with an ACTION_VIEW intent and draws without an underline; its
	 * colour comes from a separate ForegroundColorSpan.
	 */
	class UrlSpan extends ClickableSpan {
		private String url;

		public UrlSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View view) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound in initParams before registerListeners dereferences them, and the
		// content is hidden until the detail response arrives.
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
		retrieveData();
		registerListeners();
		scrollView.setVisibility(View.GONE);
	}

	/**
	 * Requests the gift detail for the current channel and giftId with tag "1"; the answer arrives
	 * through notifyDataSetChanged.
	 */
	private void retrieveData() {
		RetrieveDataService service = new RetrieveDataService(this);
		service.requestData("http://api.comics.example/mangaapi/android/gift/showGiftDetails/" + channelName + "/"
				+ giftId, "1");
	}

	private void prepareActionBar() {
		setupActionBarRightIcon(true, false, false);
		setActionTile(getResources().getString(R.string.gamegiftDetialTitle));
	}

	private void initParams() {
		scrollView = (ScrollView) findViewById(R.id.gamegift_detail);
		coverImage = (ImageView) findViewById(R.id.gamegift_detail_img);
		titleView = (TextView) findViewById(R.id.gamegift_detail_title);
		summaryView = (TextView) findViewById(R.id.gamegift_detail_summary);
		typeView = (TextView) findViewById(R.id.gamegift_detail_type);
		viewsView = (TextView) findViewById(R.id.gamegift_detail_views);

		getCodeLayout = (LinearLayout) findViewById(R.id.get_gamegift_ll);
		getCodeButton = (Button) findViewById(R.id.get_gamegift_code);
		codePromptView = (TextView) findViewById(R.id.get_gamegift_code_prompt);
		codeInfoView = (TextView) findViewById(R.id.get_gamegift_code_info);
		copyButton = (Button) findViewById(R.id.get_gamegift_code_copy);

		scrollView = (ScrollView) findViewById(R.id.gamegift_detail);

		// Both extras are optional: without a bundle, giftId stays null and fromType stays 0.
		extras = getIntent().getExtras();
		if (extras != null) {
			giftId = extras.getString("GiftId");
			fromType = extras.getInt("fromRedeemOrCode");
		}
	}

	private void registerListeners() {
		getCodeButton.setOnClickListener(buttonClickListener);
		copyButton.setOnClickListener(buttonClickListener);
		backIcon.setOnClickListener(buttonClickListener);
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_gamegift_detail;
	}

	@Override
	public void notifyDataSetChanged(JsonTO message, int status) {
		detail = message;
		if (status == 1) {
			loadingView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			initViews();
		} else if (status == 2) {
			// The claim counts as failed when the returned keyword contains the
			// gamegift_get_code_no text; otherwise the keyword is shown as the code itself.
			if (!message
					.getKeyword()
					.contains(
							getResources().getString(R.string.gamegift_get_code_no).toString())) {
				codeInfoView.setText(message.getKeyword());
				getCodeButton.setText(R.string.gamegift_get_code_button_got);

				codePromptView.setVisibility(View.VISIBLE);
				codePromptView.setText(R.string.gamegift_get_code_prompt_get);
				// After a successful claim the detail is reloaded from cache, so the final branch
				// can redraw the remaining count.
				RetrieveDataService service = new RetrieveDataService(this);
				service.loadFromCache("http://api.comics.example/mangaapi/android/gift/showGiftDetails/"
						+ channelName + "/" + giftId);
			} else {
				codePromptView.setVisibility(View.VISIBLE);
				codePromptView.setText(R.string.gamegift_get_code_no_code_prompt);
			}
		} else {
			// Refreshes the remaining count, and re-enables the button only when its label is "MY
			// CODE", so that it then acts as the link to the code list.
			getReamin();
			if (getCodeButton.getText().toString().equalsIgnoreCase("MY CODE")) {
				getCodeButton.setClickable(true);
				getCodeButton.setEnabled(true);
				getCodeButton.setBackgroundColor(getResources().getColor(R.color.blue));
			}
		}
	}

	/**
	 * Fills every view from detail; the type text is split into lines, and each line gets at most
	 * one highlight, checked in the order http:, redeem:, MY CODE.
	 */
	private void initViews() {
		ImageLoaderHelper.getInstance().display(detail.getImageUrl(), coverImage);
		titleView.setText(detail.getTitle());
		summaryView.setText(detail.getSummary().replace("\r\n", "\n"));
		getReamin();

		String[] types = detail.getType().split("\r\n");
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (int i = 0; i < types.length; i++) {
			SpannableString ss = new SpannableString(types[i]);
			if (types[i].contains("http:")) {
				int start = types[i].indexOf("http");
				int end = types[i].length();
				String url = types[i].substring(start, end);
				ss.setSpan(new UrlSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (types[i].contains("redeem:")) {
				// 7 is the length of "redeem:", so in "Use redeem:ABC" only "ABC" turns blue,
				// covering indices 11 to 14.
				int start = types[i].indexOf("redeem:") + 7;
				int end = types[i].length();
				ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (types[i].contains("MY CODE")) {
				int start = types[i].indexOf("MY CODE");
				int end = types[i].length();
				ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Lines are rejoined with a newline between them and none after the last.
			if (i != 0) {
				sb.append("\n");
			}
			sb.append(ss);
		}
		typeView.setText(sb);
		// LinkMovementMethod is what lets clicks on a UrlSpan reach its onClick.
		typeView.setMovementMethod(new LinkMovementMethod());

		// OVER hides the claim area and shows the expired label in place of the count; a status
		// other than OVER, GET or GOT leaves the claim area as the layout defines it.
		if (detail.getStatus().equals("OVER")) {
			getCodeLayout.setVisibility(View.GONE);
			viewsView.setText(getString(R.string.expired));
			viewsView.setTextColor(getResources().getColor(R.color.blue));
		} else if (detail.getStatus().equals("GET")) {
			// A views value starting with "0/", such as "0/100", is shown as expired, the same as
			// OVER.
			if (detail.getViews().startsWith("0/")) {
				getCodeLayout.setVisibility(View.GONE);
				viewsView.setText(getString(R.string.expired));
				viewsView.setTextColor(getResources().getColor(R.color.blue));
			} else {
				getCodeLayout.setVisibility(View.VISIBLE);
				getCodeButton.setText(R.string.gamegift_get_code_button);
				codePromptView.setVisibility(View.GONE);
			}
		} else if (detail.getStatus().equals("GOT")) {
			// GOT shows the code that was already claimed, taken from the detail's keyword.
			getCodeLayout.setVisibility(View.VISIBLE);
			getCodeButton.setText(R.string.gamegift_get_code_button_got);
			codePromptView.setVisibility(View.VISIBLE);
			codePromptView.setText(R.string.gamegift_get_code_prompt_got);
			codeInfoView.setText(detail.getKeyword());
		}
	}

	/**
	 * Builds the label, two spaces and detail.getViews(), then colours it from character index 7
	 * to the end; flag 34 equals Spanned.SPAN_EXCLUSIVE_INCLUSIVE.
	 */
	private void getReamin() {
		SpannableString originalText = new SpannableString(getString(R.string.reamin) + "  " + detail.getViews());
		originalText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 7, originalText.length(), 34);
		viewsView.setText(originalText);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed like the back icon, so the list reopens at fromType instead
		// of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishGamegiftDetailActicity();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Restarts GameGiftActivity with EXTRA_INDEX set to fromType and closes this screen; both list
	 * fragments finish their host when they open this detail.
	 */
	private void finishGamegiftDetailActicity() {
		Intent intent = new Intent(this, GameGiftActivity.class);
		extras = new Bundle();
		extras.putInt(ExtraKeys.EXTRA_INDEX, fromType);
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}
}
