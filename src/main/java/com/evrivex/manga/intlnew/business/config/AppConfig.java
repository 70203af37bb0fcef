/*
 * Holds app-wide values: date patterns, content type names, preference and setting keys, and a
 * starting version number. The fields are public static but not final, so any code can reassign
 * them.
 */
package com.evrivex.manga.intlnew.business.config;

public class AppConfig {
    /**
     * date format
     */
    public static String dateFormat = "MM dd yyyy";
    /**
     * HH is the 0 to 23 hour; the short pattern below uses hh, the 1 to 12 hour, and has no am/pm
     * field.
     */
    public static String dateTimeFormat = "MM dd yyyy HH:mm:ss";
    public static String dateTimeShortFormat = "yyyy-MM-dd hh:mm";
    /**
     * the default type
     */
    public static String mangaType = "manga";
    public static String fictionType = "fiction";
    public static String originalType = "original";
    public static String fanworkType = "fanwork";
    public static String communityType = "community";
    public static String imageType = "image";
    public static String lastUpdateTimeKey = "manga.last.update.time";

    public static int initialVersion = 1;

    public static String bigEyeForwardUrlKey = "big.eye.forward.url";

    public static String allContentsKey = "android.special.allContents";

    public static String defaultStorageNameKey = "DefaultStorageName";

    public static String currentStorageKey = "CurrentStorageKey";

    public static String storagePrefName = "storage";

    public static String storageSavedKey = "storageSaved";

    public static String defaultStorageKey = "DefaultStorageKey";

    public static String pictureMaxKey = "Pictruemax";
}
