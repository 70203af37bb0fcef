// Stand-in for Google Play services' analytics Tracker: nothing is tracked.
package com.google.android.gms.analytics;

public class Tracker {
    /**
     * Installs no uncaught-exception handler here, unlike the library's tracker.
     */
    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
