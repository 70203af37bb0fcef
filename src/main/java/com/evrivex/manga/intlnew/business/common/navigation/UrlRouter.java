/*
 * Routes a link string to a screen. A link containing "?adurl=" is opened externally from the text
 * after that marker. Any other link is tested in a fixed order against built-in path constants and
 * two keywords, and the first match starts its screen, some with the link itself, a parsed id or a
 * group key as extras. Chapter links, and links that match nothing, start nothing; stripBHost and
 * stripCHost turn the constants into the path fragments that are compared.
 */
package com.evrivex.manga.intlnew.business.common.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityActivity;
import com.evrivex.manga.intlnew.business.module.community.activity.CommunityDetailActivity;
import com.evrivex.manga.intlnew.business.module.fanwork.activity.FanworkDetailActivity;
import com.evrivex.manga.intlnew.business.module.fiction.activity.FictionActivity;
import com.evrivex.manga.intlnew.business.module.gamegift.activity.GameGiftActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivity;
import com.evrivex.manga.intlnew.business.module.original.OriginalActivity;
import com.evrivex.manga.intlnew.business.module.special.activity.SpecialActivity;
import com.evrivex.manga.intlnew.business.module.special.activity.SpecialListActivity;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;

public class UrlRouter {

    public static void handleUrl(String url, Context ctx) {
        // TextUtils.isEmpty also covers null, so a null or empty link is ignored.
        if (!TextUtils.isEmpty(url)) {
            //handling AD url
            String adFlag = "?adurl=";
            // Everything after the first "?adurl=" is the target, wherever the marker sits in the
            // link. It opens in any app that handles ACTION_VIEW for it, and a failure to start
            // one, such as no matching app, is ignored.
            int index = url.indexOf(adFlag);
            if (index > -1) {
                String usrUrlTmp = url.substring(index + adFlag.length());
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(usrUrlTmp));
                    ctx.startActivity(i);
                } catch (Exception e) {
                }
            } else {
                //big eye last update hot manga category keywords
                if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/manga/lastUpdate")) != -1 ||
                        url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/manga/hotManga")) != -1 ||
                        url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/manga/categories")) != -1) {
                    // Reached when the link contains any of the three manga list paths. In every
                    // branch the test is a plain substring search on the unmodified link, and the
                    // first branch in order wins.
                    ctx.startActivity(new Intent(ctx, MangaActivity.class));
                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/fiction/allFiction")) != -1) {
                    //fiction
                    ctx.startActivity(new Intent(ctx, FictionActivity.class));
                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/original/allOriginal/")) != -1) {
                    //original
                    ctx.startActivity(new Intent(ctx, OriginalActivity.class));
                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/fanwork/allFanwork/")) != -1) {
                    //fanwork
                    ctx.startActivity(new Intent(ctx, CommunityActivity.class));
                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/common/book")) != -1) {
                    //manga detail
                    Bundle bundle = new Bundle();
                    // DetailActivity gets the whole link, not just an id, under
                    // AppConfig.bigEyeForwardUrlKey.
                    bundle.putString(AppConfig.bigEyeForwardUrlKey, url);
                    Intent intent = new Intent(ctx, DetailActivity.class);
                    intent.putExtras(bundle);
                    ctx.startActivity(intent);
                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/common/chapter")) != -1) {
                    //chapter links are not opened

                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/special/allContents/")) != -1) {
                    //special
                    Bundle bundle = new Bundle();
                    // SpecialActivity likewise receives the whole link, under
                    // AppConfig.allContentsKey.
                    bundle.putString(AppConfig.allContentsKey, url);
                    Intent intent = new Intent(ctx, SpecialActivity.class);
                    intent.putExtras(bundle);
                    ctx.startActivity(intent);
                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/special/allEvents")) != -1) {
                    //special events list
                    ctx.startActivity(new Intent(ctx, SpecialListActivity.class));
                } else if (url.indexOf(stripBHost("http://b.comic-service.example/mangaapi/android/fanwork/fanwork/")) != -1) {
                    Bundle b = new Bundle();
                    b.putBoolean("isMain", true);
                    b.putString("fanworkUrl", url);
                    Intent i = new Intent(ctx, FanworkDetailActivity.class);
                    i.putExtras(b);
                    ctx.startActivity(i);
                } else if (url.indexOf(stripCHost("http://c.comic-service.example/mangaapi/android/gift")) != -1) {
                    // go into gift center
                    ctx.startActivity(new Intent(ctx, GameGiftActivity.class));

                } else if (url.indexOf("getCommunityDetail") != -1) {
                    CommunityJsonTO community = new CommunityJsonTO();
                    // The topic id is whatever follows the marker after one separator character is
                    // skipped, so a link ending in getCommunityDetail/42 gives "42" whatever that
                    // separator is.
                    community.setTopicId(url.substring(
                            url.indexOf("getCommunityDetail") + "getCommunityDetail".length() + 1));
                    Intent i = new Intent(ctx, CommunityDetailActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("community", community);
                    b.putBoolean("isReplyEnter", true);
                    i.putExtras(b);
                    ctx.startActivity(i);
                } else if (url.indexOf("getCommunityList") != -1) {
                    // split takes a regular expression, so the pipe is escaped. A link like
                    // getCommunityList|news gives groupKey news. A trailing pipe with nothing
                    // after it leaves a single element, because split drops trailing empty
                    // strings, and so opens the full list.
                    String[] detail = url.split("\\|");
                    if (detail.length > 1) {
                        Intent i = new Intent(ctx, CommunityActivity.class);
                        i.putExtra("communityGroupBy", "group");
                        i.putExtra("groupKey", detail[1]);
                        ctx.startActivity(i);
                    } else {
                        Intent i = new Intent(ctx, CommunityActivity.class);
                        // Without a group, an existing CommunityActivity in the task is brought
                        // back and the activities above it are closed, rather than a new copy
                        // being stacked.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("communityGroupBy", "community");
                        ctx.startActivity(i);
                    }

                }
            }
        }
    }

    /**
     * Reduces a constant to its path by dropping the host and the /mangaapi segment, so matching
     * ignores both. The result starts with /android/.
     */
    private static String stripBHost(String url) {
        return url.replace("http://b.comic-service.example", "").replace("/mangaapi", "");
    }

    /**
     * Does the same reduction for the gift constant, whose host differs.
     */
    private static String stripCHost(String url) {
        return url.replace("http://c.comic-service.example", "").replace("/mangaapi", "");
    }
}
