/*
 * A drawer screen, titled after its own drawer item, that shows a loading text. Once IabHelper's
 * setup reports, the text is replaced with the reported message. The helper lives from onCreate to
 * onDestroy, where it is disposed.
 */
package com.evrivex.manga.intlnew.business.module.purchase;

import android.os.Bundle;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.purchase.util.IabHelper;
import com.evrivex.manga.intlnew.business.module.purchase.util.IabResult;

/**
 * The drawer's purchase screen. It sets up in-app billing and shows the state billing reports;
 * nothing is bought here, so the account stays as it is.
 */
public class PurchaseActivity extends BaseActivity {
	private IabHelper iabHelper;
	private TextView stateText;

	@Override
	protected int setContentLayout() {
		return R.layout.textview_normal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is the label of the drawer item that opens this screen.
		setActionTile(((TextView) findViewById(R.id.popUpMangaTubePurchase)).getText().toString());
		setupActionBarRightIcon(true, false, false);
		setDrawerItemSelected(R.id.popUpMangaTubePurchase);
		stateText = (TextView) findViewById(R.id.tv_show);
		stateText.setText(R.string.loading);

		iabHelper = new IabHelper(this);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(final IabResult result) {
				// Posting to the UI thread keeps the view update correct wherever the listener is
				// called from; the helper shown calls it at once, inside startSetup.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stateText.setText(result.getMessage());
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (iabHelper != null) {
			// After dispose, any later startSetup on this helper reports nothing.
			iabHelper.dispose();
		}
		super.onDestroy();
	}
}
