/*
 * Reports usage actions and an install event to a collection endpoint as GET query strings,
 * posting each task to a single background handler thread. Each task checks connectivity, waits a
 * second, builds the URL and retries failed sends. The install id is a random UUID kept in a file
 * in the app's files directory. Creating that file marks a fresh install, and finding it already
 * present marks the install as already reported.
 */
package com.evrivex.manga.intlnew.dataanalyse;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.util.DeviceUtils;
import com.evrivex.manga.intlnew.business.util.TempFileCreator;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AnalyticsReporter {

	/**
	 * Created lazily by getHandler. Posted tasks run one after another on its looper, so a task
	 * stuck in retries delays every later report.
	 */
	private static Handler agentHandler;

	/**
	 * Set when the install file already existed or after an install report attempt, and read only
	 * inside the posted install task.
	 */
	private static boolean installReported = false;
	private static String installationId = null;

	public static Handler getHandler() {
		if (agentHandler == null) {
			HandlerThread handlerThread = new HandlerThread("MessageAgent");
			handlerThread.start();
			Looper looper = handlerThread.getLooper();
			agentHandler = new Handler(looper);
		}
		return agentHandler;
	}

	public static void reportAction(final Context context,final String resourceType,final String resourceName,final Integer count,final String action) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (NetworkChecker.isNetworkAvailable(context)) {
					try { Thread.sleep(1000); } catch (Exception e) { }
					// manga actions are reported under the current site path
					String type = resourceType;
					if (ExtraKeys.EXTRA_TYPE_MANGA.equalsIgnoreCase(resourceType)) {
						String sitePath = BaseApplication.getInstance().getSitePath();
						// Keeps the text after the first slash, e.g. "a/b" gives "b". With no
						// slash, indexOf returns -1 and the whole path is used.
						type = sitePath == null ? resourceType : sitePath.substring(sitePath.indexOf("/") + 1);
					}
					String device_id = DeviceUtils.getDeviceId(context);
					String params = "?deviceId" + "=" + device_id + "&"
							+ "resourceType" + "=" + type + "&"
							+ "resourceName" + "=" + resourceName + "&"
							+ "count" + "=" + String.valueOf(count) + "&"
							+ "action" + "=" + action;
					String url = "http://collector.example/DataCollection/data/collection/asynactionDevice" + params;
					boolean sendResult = RequestSender.sendRequest(context, url);

					// Up to six retries spaced 30 s apart, so one report makes at most seven sends
					// over about three minutes of waiting.
					int reTry = 0;
					while (!sendResult && reTry < 6) {
						try { Thread.sleep(30 * 1000); } catch (Exception e) { }
						sendResult = RequestSender.sendRequest(context, url);
						reTry++;
					}
				}
			}
		};
		getHandler().post(runnable);
	}

	public static synchronized void reportInstall(final Context context) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (NetworkChecker.isNetworkAvailable(context)) {
					try { Thread.sleep(1000); } catch (Exception e) { }
					// Called before the flag check because it sets installReported when the
					// installation file already exists.
					String uuId = getInstallationId(context);
					if (!installReported) {
						String device_id = DeviceUtils.getDeviceId(context);
						String versionNo = "";
						try {
							versionNo = BaseApplication.getVersionName();
						} catch (Exception ignore) {
						}
						String params = "?deviceId" + "=" + device_id + "&"
								+ "uuid" + "=" + uuId + "&"
								+ "versionNo" + "=" + versionNo;
						String url = "http://collector.example/DataCollection/data/collection/asyninstallDevice" + params;
						boolean sendResult = RequestSender.sendRequest(context, url);

						int reTry = 0;
						while (!sendResult && reTry < 6) {
							try { Thread.sleep(30 * 1000); } catch (Exception e) { }
							sendResult = RequestSender.sendRequest(context, url);
							reTry++;
						}
						// Set whatever the send outcome, so the install is sent at most once per
						// process run.
						installReported = true;
					}
				}
			}
		};
		getHandler().post(runnable);
	}

	public synchronized static String getInstallationId(Context context) {
		TempFileCreator.ensureTempFile(context);
		// The id is read from disk once and then cached. A failure to create or read the file is
		// rethrown unchecked.
		if (installationId == null) {
			File inst = null;
			try {
				inst = new File(context.getFilesDir(), "INSTALLATION");
				if (!inst.exists()) {
					writeInstallationFile(inst);
				} else {
					installReported = true;
				}
				installationId = readInstallationFile(inst);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file, sized by its length, and decodes it with the platform default
		// charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}
