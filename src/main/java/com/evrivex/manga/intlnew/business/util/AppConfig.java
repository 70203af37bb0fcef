/*
 * Static helpers for app-wide values. One returns the running package name from the application
 * instance, one picks a long constant by the package name's suffix, and one returns a fixed ad
 * unit string.
 */
package com.evrivex.manga.intlnew.business.util;

import android.content.Context;

import com.evrivex.manga.intlnew.business.base.app.BaseApplication;

public class AppConfig {
    public static String getAppPackage() {
        Context appContext = BaseApplication.getInstance();
        return appContext.getPackageName();
    }

    public static long getBuildTimestamp() {
        String packageName = AppConfig.getAppPackage();
        long timestamp = 1445848555774l;
        // Suffixes are tested in order and the first match wins. "france" and "spain" have no
        // leading dot, so both "a.b.france" and "a.bfrance" match. A package matching none of the
        // suffixes keeps the default value.
        if (packageName.endsWith("france")) {
            timestamp = 1442710949941l;
        } else if (packageName.endsWith(".italy")) {
            timestamp = 1441714683577l;
        } else if (packageName.endsWith("spain")) {
            timestamp = 1443348515738l;
        } else if (packageName.endsWith(".interna")) {
            timestamp = 1436227342309l;
        }

        return timestamp;
    }

    public static String getAdUnitId() {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }
}
