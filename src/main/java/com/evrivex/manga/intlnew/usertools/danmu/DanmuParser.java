/*
 * Turns the stored bullet comments of one manga page into a model for the danmaku library to play.
 * Its a() override reads the page's bullets through DanmuManager, drops repeated texts, styles
 * each bullet and spreads their start values over time. Calling setLoadEnabled(false) first makes
 * a() return an empty model without reading anything.
 */
package com.evrivex.manga.intlnew.usertools.danmu;

import android.content.Context;
import android.graphics.Color;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.DanmuJsonTO;
import com.evrivex.manga.intlnew.usertools.common.to.LoginParam;
import com.evrivex.manga.intlnew.usertools.danmu.DanmuManager;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.a.b;
import master.flame.danmaku.danmaku.model.android.c;
import master.flame.danmaku.danmaku.model.k;

public class DanmuParser extends master.flame.danmaku.danmaku.a.a {
    private Context context;
    private String mangaId;
    private String chapterId;
    private String pageId;
    private String sourceId;
    /**
     * Checked on every a() call, so toggling it affects only models built afterwards.
     */
    private boolean loadEnabled = true;

    public DanmuParser(Context context, String mangaId, String chapterId, String pageId, String sourceId) {
        this.context = context;
        this.mangaId = mangaId;
        this.chapterId = chapterId;
        this.pageId = pageId;
        this.sourceId = sourceId;
    }

    public void setLoadEnabled(boolean loadEnabled) {
        this.loadEnabled = loadEnabled;
    }

    @Override
    protected k a() {
        c model = new c();
        if (loadEnabled) {
            DanmuJsonTO jsonTO = DanmuManager.getInstance().readBullets(context, mangaId, chapterId, pageId, sourceId);
            if (jsonTO != null && jsonTO.getChild()!=null) {
                LoginParam loginParam = UserApi.getCachedUserSession(context);
                // Stays null without a cached session, so no bullet is highlighted for a
                // logged-out reader.
                String userName = null;
                if(loginParam != null){
                    userName = loginParam.getEmail();
            }

            int counter = 0;
            int separateTime = 1;
            List<DanmuJsonTO> child = jsonTO.getChild();
            // Texts already placed; matching is exact and the first bullet with a given text wins,
            // so a repeat is neither added nor counted toward its group.
            List<String> contents = new ArrayList<>();
            for (DanmuJsonTO danmu : child) {
                String detail = danmu.getDetail();
                if (contents.contains(detail)) {
                    continue;
                }
                contents.add(detail);
                master.flame.danmaku.danmaku.model.c danmaku = b.a(1, g);
                // Base second plus a random fraction, scaled by 1000: the first five distinct
                // bullets get 1000–1999, the next five 5000–5999, and 200 is added below.
                long v = (long) ((separateTime + Math.random()) * 1000);
                // Stays -1 when the font color is missing or not a decimal integer, because the
                // parse exception is swallowed.
                int fontColor = -1;
                try {
                    fontColor = Integer.parseInt(danmu.getFontColor());
                } catch (Exception e) {
                }

                if (danmaku != null) {
                    danmaku.a = v + 200;
                    danmaku.j = context.getResources().getDimension(R.dimen.font_danmu);
                    danmaku.e = fontColor;
                    danmaku.text = danmu.getDetail();
                    danmaku.h = Color.BLACK;
                    // highlight the current user's own bullets
                    if (userName != null && userName.equals(danmu.getEmail())) {
                        danmaku.k = Color.MAGENTA;
                    }
                    danmaku.m = 1;
                    danmaku.a(b_3);
                    model.a(danmaku);
                }
                // bullets are released in groups of five, four seconds apart
                counter++;
                // The counter advances even when the factory returned null, so such a bullet still
                // takes a slot in its group.
                if (counter >= 5) {
                    counter = 0;
                    separateTime += 4;
                }
            }
        }
        }
        return model;
    }
}
