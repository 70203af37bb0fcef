/*
 * Shows the version declaration as plain text read from an asset into a TextView, then sets the
 * action bar title.
 */
package com.evrivex.manga.intlnew.business.module.aboutus.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;

/**
 * Version declaration
 */
public class VesionDeclare extends BaseActivity {

	private TextView contentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
	}

	/**
	 * init params
	 */
	private void initParams() {
		contentText = (TextView) findViewById(R.id.tv_show);
		// The asset text is read once in onCreate and set directly, so no WebView or encoding
		// setup is needed.
		contentText.setText(DeviceInfo.getAssetText(this, "aboutus_version_declare"));
	}

	/**
	 * preprare action bar
	 */
	private void prepareActionBar() {

		String titleString = getResources().getString(R.string.version_declare);
		setupActionBarRightIcon(true, false, false);
		setActionTile(titleString);
	}

	@Override
	protected int setContentLayout() {
		// Layout must provide tv_show for initParams.
		return R.layout.textview_normal;
	}

}
