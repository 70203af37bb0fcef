/*
 * Copies two storage key names from AppConfig into static fields when the class is first loaded.
 */
package com.evrivex.manga.intlnew.business.config;

/** Storage preference keys; the values are the keys BaseApplication and SplashActivity read. */
public class AppConstants {
    public static String STORAGE_PATH = AppConfig.currentStorageKey;
    public static String STORAGE_PATHS = AppConfig.storageSavedKey;
}
