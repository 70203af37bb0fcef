/*
 * Forwards every broadcast it receives to the optional listener, and does nothing when no listener
 * is held.
 */
package com.evrivex.manga.intlnew.business.module.purchase.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to notify us of in app billing events.
 *
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface OnBroadcastListener {
        void onBroadcastReceived();
    }

    private OnBroadcastListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
