/*
 * Shows the terms of service as text on a screen with an action bar. onCreate loads the text into
 * the single TextView from the textview_normal layout, then sets up the action bar and its title.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.StringUtil;

public class TermsOfServiceActivity extends BaseActivity {
	private TextView contentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
	}

	private void initParams() {
		contentText = (TextView) findViewById(R.id.tv_show);
		// The text is looked up by the name "terms_of_service" through StringUtil and set as it is
		// returned.
		String html = StringUtil.loadText(this, "terms_of_service");
		contentText.setText(html);
	}

	private void prepareActionBar() {
		String actionTitle = getResources().getString(
				R.string.terms_of_service);

		setupActionBarRightIcon(true, false, false);

		setActionTile(actionTitle);
	}

	@Override
	protected int setContentLayout() {
		return R.layout.textview_normal;
	}

}
