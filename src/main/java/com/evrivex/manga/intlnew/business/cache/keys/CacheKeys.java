/*
 * Shared dotted string constants: keys grouped under a home prefix and a manga prefix, plus the
 * literal "true".
 */
package com.evrivex.manga.intlnew.business.cache.keys;

public class CacheKeys {

    /**
     * Home keys all start with "home." and the manga group below uses "manga.", so no key in one
     * group can equal a key in the other.
     */
    public static String homeBigEye = "home.big.eye";
    public static String homeHotManga = "home.hot.manga";
    public static String homeFiction = "home.fiction";
    public static String homeOriginal = "home.original";
    public static String homeLastUpdate = "home.last.update";
    public static String homeAdvert = "home.advert";
    public static String homeAll = "home.all";
    //manga page caching
    public static String mangaBigEye = "manga.big.eye";
    public static String mangaUpdate = "manga.update";
    public static String mangaPop = "manga.pop";
    public static String mangaCategories = "manga.categories";
    public static String mangaSourcesLanguage = "manga.sources.language";

    public static String trueFlag = "true";

}
