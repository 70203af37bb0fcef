/*
 * Runs a background polling loop that, at most once per clock hour between 9:00 and 21:59, asks
 * the favorites store for books with unread updates and posts one status-bar notification for them
 * when this app's task is not on top. onStartCommand hands each start request to ServiceHandler,
 * whose looper runs on a dedicated HandlerThread created in onCreate, and handleMessage then keeps
 * that thread in an endless sleep loop. The running flag, cleared in onDestroy, ends the loop and
 * is checked after every sleep. The last handled hour is persisted through FavoritesManager, so a
 * restarted service does not repeat the same hour.
 */
package com.evrivex.manga.intlnew.business.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.favorites.activity.FavoritesActivity;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.FavoritesManager;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationService extends Service {
	private NotificationManager notificationManager;
	/**
	 * Cleared by onDestroy; the polling loop on the handler thread returns at its next check once
	 * this is false.
	 */
	private boolean running = true;
	private HandlerThread handlerThread;
	private Looper looper;
	private ServiceHandler handler;
	private static List<Integer> activeHours = new ArrayList<Integer>();
	static {
		// i < 22 yields the thirteen hours 9 through 21 (24-hour clock), so 21:59 still qualifies
		// but 22:00 does not.
		for (int i = 9; i < 22; i++) {
			activeHours.add(i);
		}
	}

	/**
	 * Compares the package of the top activity in the most recent task with this package; any
	 * exception, such as an empty task list, is swallowed and reported as not foreground.
	 */
	private boolean isRunningForeground(Context context) {
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			String currentPackageName = cn.getPackageName();
			if (!TextUtils.isEmpty(currentPackageName)
					&& currentPackageName.equals(this.getPackageName())) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * For each book, loads the per-type map of bookID to chapter ID; a book absent from the map is
	 * added to the title list and recorded with its latest updated chapter, while a book already
	 * present is skipped and lowers the count. Example: three books, one recorded earlier, give a
	 * count of 2 and two names. If every book was recorded before, the title stays empty and
	 * nothing is posted.
	 */
	@SuppressLint("NewApi")
	private void showNotification(List<BookTO> books, int unreadChaptersCount) {
		DeviceInfo.init(this);
		String title = "";
		for (int i = 0; i < books.size(); i++) {
			BookTO book = books.get(i);
			if (book != null) {
				String bookID = book.getBookID();
				String type = book.getType();
				// The map is reloaded and saved once per book, so a later book of the same type
				// sees the entry written for an earlier one.
				Map<String, String> bookChapters = FavoritesManager.loadNotifiedChapters(this,
						type);
				if (bookChapters == null) {
					bookChapters = new HashMap<String, String>();
				}
				String latestShowupChapterID = bookChapters.get(bookID);
				if (latestShowupChapterID == null) {
					title += book.getTitle() + ", ";
					bookChapters.put(bookID, book.getLatestUpdatedChapter());
					FavoritesManager.saveNotifiedChapters(this, type, bookChapters);
				} else {
					unreadChaptersCount--;
				}
			}
		}
		// Each name was appended with a trailing ", ", so trimming and dropping the final comma
		// turns "A, B, " into "A, B".
		title = title.trim();
		if (title.endsWith(",")) {
			title = title.substring(0, title.length() - 1);
		}
		if (!TextUtils.isEmpty(title)) {
			String unreadChaptersCountStr = unreadChaptersCount + "";
			SpannableString spannableString = new SpannableString(
					unreadChaptersCountStr);
			// Now, create a Spannable
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// Colors only the count digits, e.g. span 0 to 2 for "12", leaving the label appended
			// after it in the default color.
			spannableString.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.drawerSelected)), 0,
					unreadChaptersCountStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(spannableString);
			ssb.append(" " + getString(R.string.notification_content_title));

			// Tapping opens the favorites screen, and setAutoCancel removes the notification on
			// that tap.
			Intent intent = new Intent(getApplicationContext(),
					FavoritesActivity.class);

			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.notification);
			contentView.setTextViewText(R.id.notification_content_title, ssb);
			contentView.setTextViewText(R.id.notification_content_text, title);
			contentView.setTextViewText(R.id.notification_time, currentTime());

			Notification notification = new NotificationCompat.Builder(
					getApplicationContext())
					.setContent(contentView)
					.setSmallIcon(R.drawable.ic_launcher).setDefaults(
							Notification.DEFAULT_SOUND).setAutoCancel(true)
					.setContentIntent(
							PendingIntent.getActivity(getApplicationContext(),
									0, intent, 0)).build();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Before API 11 the custom view is set on the notification directly
				notification.contentView = contentView;
			}

			// The fixed id 1 makes a newer notification replace the previous one, and
			// cancleNotification and onDestroy remove it by the same id.
			notificationManager.notify(1, notification);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String currentTime() {
		// 24-hour hours and minutes in the default time zone, e.g. 14:05.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(new Date());
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		running = true;
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		handlerThread = new HandlerThread("ServiceStartArguments");
		handlerThread.start();
		looper = handlerThread.getLooper();
		handler = new ServiceHandler(looper);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request queues one message; since handleMessage does not return while
		// running is true, later messages wait until the first loop has returned.
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		handler.sendMessage(msg);
		// START_STICKY asks the system to recreate the service after it is killed, which starts a
		// new polling loop.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (handlerThread != null) {
			// quit does not interrupt the handler's sleep, so the loop notices running only when
			// its current sleep ends.
			handlerThread.quit();
		}
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
	}

	/**
	 * Lets other components remove the update notification without a service instance, using the
	 * same id 1.
	 */
	public static void cancleNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				Integer preNotifyHour = FavoritesManager
						.loadNotifyHour(NotificationService.this);
				// -1 matches no hour, so with no saved hour the first in-window hour always
				// qualifies.
				int hour = -1;
				if (preNotifyHour != null) {
					hour = preNotifyHour;
				}
				while (true) {
					try {
						// Polls every two minutes. running is checked after each sleep.
						Thread.sleep(1000 * 2 * 60);
					} catch (Exception e1) {
					}
					if (running == false) {
						return;
					}
					if (NetworkChecker
							.isNetworkAvailable(NotificationService.this)) {
						if (running == false) {
							return;
						}
						Date date = new Date();
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						int currentHour = calendar
								.get(Calendar.HOUR_OF_DAY);
						// Example: with hour = 10, a pass at 10:40 is skipped and one at 11:02
						// runs; at 22:15 nothing runs because 22 is outside the window.
						if (activeHours.contains(currentHour)
								&& hour != currentHour) {
							// The hour is saved before collecting, so a pass that fails or finds
							// the app in the foreground still counts as handled for that hour.
							FavoritesManager.saveNotifyHour(NotificationService.this,
									currentHour);
							FavoritesManager.updateNotifyState(NotificationService.this);
							// When the app is on top no books are collected, yet hour is still
							// updated below, so that hour is skipped.
							if (!isRunningForeground(NotificationService.this)) {
								String[] types = new String[] {
										AppConfig.mangaType, AppConfig.originalType };
								List<BookTO> books = new ArrayList<BookTO>();
								long startTime = System.currentTimeMillis();
								// collectUnreadBooks fills the passed list, and the same list is
								// reused on each retry.
								boolean success = FavoritesManager
										.collectUnreadBooks(
												NotificationService.this,
												books, types);
								// Retry every 30 seconds for at most 30 minutes
								while (!success) {
									try {
										Thread.sleep(1000 * 30);
									} catch (Exception e) {
									}
									if (running == false) {
										return;
									}
									success = FavoritesManager
											.collectUnreadBooks(
													NotificationService.this,
													books, types);
									// The limit is checked only after an attempt, so the final
									// attempt can start just before 30 minutes and finish after.
									if (System.currentTimeMillis() - startTime > 1000 * 60 * 30) {
										break;
									}
								}
								if (running == false) {
									return;
								}
								// After the possibly long retry, the app must still be in the
								// background, the network up, and collection successful with at
								// least one book.
								if (!isRunningForeground(NotificationService.this)) {
									if (NetworkChecker
											.isNetworkAvailable(NotificationService.this)) {
										if (success) {
											if (books.size() > 0) {
												// Passes the number of collected books;
												// showNotification lowers it for books already
												// recorded.
												showNotification(books,
														books.size());
											}
										}
									}
								}
							}
							hour = currentHour;
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
