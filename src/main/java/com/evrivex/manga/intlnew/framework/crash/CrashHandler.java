/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it logs the
 * error, shows an error toast from a fresh looper thread, waits two seconds so the toast can
 * appear, then exits through the application object.
 */
package com.evrivex.manga.intlnew.framework.crash;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Context appContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Must run before any crash, since the toast uses the context stored here.
	 */
	public void init(Context ctx) {
		this.appContext = ctx;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (handleError(ex)) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}
			BaseApplication.getInstance().clearAndExit();
		}
	}

	private boolean handleError(Throwable ex) {
		final Throwable error = ex;
		Log.e("Manga Appliation", "Uncaught Exception", error);
		new Thread() {
			public void run() {
				// Toasts need a Looper on the posting thread, so this thread prepares and runs its
				// own.
				Looper.prepare();
				ToastUtils.showToastRes(appContext, R.string.prompt_sys_error);
				 Looper.loop();
			}
		}.start();
		return true;
	}
}
