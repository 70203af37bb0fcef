/*
 * Callback that CountDownTimerService invokes on each tick and on stop.
 */
package com.evrivex.manga.intlnew.business.countdowntimer;

/**
 * CountDownTimer listener
 */
public interface CountDownListener {

	public abstract void onTick();

}
