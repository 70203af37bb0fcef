package com.evrivex.manga.intlnew.activity.rating;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;

public class RateAppLauncher {

	private Context context;

	public RateAppLauncher(Context context) {
		this.context = context;
	}

	public void rateApp() {
		Uri uri = Uri.parse("market://details?id=" + BaseApplication.getInstance().getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is needed because the stored context may not be an Activity, and starting an
		// activity from a non-Activity context requires it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.rateReview)));
	}

}
