/*
 * Counts down sixty seconds in one-second steps on a java.util.Timer and reports each step to one
 * static CountDownListener. getInstance creates the shared instance once and replaces the listener
 * on every call, so only the latest caller is notified. The start, pause and stop methods drive
 * the Timer and timerStatus. TickTask decrements remainingTime on the Timer's thread and resets
 * the state when it reaches zero.
 */
package com.evrivex.manga.intlnew.business.countdowntimer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * countdowntimer class
 */
public class CountDownTimerService extends Service {

	public static CountDownTimerService instance;
	private static CountDownListener listener;

	private Timer timer;
	private TickTask timerTask;
	public final long tickInterval = 1000;
	public long countdownDuration = 60 * 1000;
	private long remainingTime = countdownDuration;
	/**
	 * 1 after startCountDown, 2 after pauseCountDown, 0 after initTimerStatus.
	 */
	private int timerStatus = 0;

	/*instance for singleton pattern*/
	public static CountDownTimerService getInstance(CountDownListener listener) {
		if (instance == null) {
			instance = new CountDownTimerService();
		}
		setCountDownTimerListener(listener);
		return instance;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * get remaining time
	 */
	public long getCountingTime() {
		return remainingTime;
	}

	/**
	 * get timer status
	 */
	public int getTimerStatus() {
		return timerStatus;
	}

	/**
	 * start count down
	 */
	public void startCountDown() {
		startTimer();
		timerStatus = 1;
	}

	/**
	 * pause count down
	 */
	public void pauseCountDown() {
		timer.cancel();
		timerStatus = 2;
	}

	/**
	 * stop count down
	 */
	public void stopCountDown() {
		if (timer != null) {
			timer.cancel();
			initTimerStatus();
			listener.onTick();
		}
	}

	/**
	 * set timer listener
	 */
	public static void setCountDownTimerListener(CountDownListener countDownListener) {
		listener = countDownListener;
	}

	/**
	 * initialization timer
	 */
	private void initTimerStatus() {
		remainingTime = countdownDuration;
		timerStatus = 0;
	}

	/**
	 * start timer
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timerTask = new TickTask();
		// Delay 0 fires the first tick at once, so a fresh start reports 59000 first.
		// remainingTime is not reset here, which is how a paused count resumes from where it
		// stopped.
		timer.scheduleAtFixedRate(timerTask, 0, tickInterval);
	}

	/**
	 * Timer task
	 */
	private class TickTask extends TimerTask {

		@Override
		public void run() {

			remainingTime -= tickInterval;
			Log.e("timmer", remainingTime + "");
			// Sixty ticks take 60000 down to 0; the task then cancels itself and restores 60000,
			// and the listener still gets this final onTick.
			if (remainingTime <= 0) {
				cancel();
				initTimerStatus();
			}
			listener.onTick();
		}
	}
}
