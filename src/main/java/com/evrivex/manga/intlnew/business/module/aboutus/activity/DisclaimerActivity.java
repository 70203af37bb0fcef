/*
 * Shows the disclaimer page from app assets in a WebView. initParams finds the view and loads the
 * page, then prepareActionBar sets the title.
 */
package com.evrivex.manga.intlnew.business.module.aboutus.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;

/**
 * disclaimer
 */
public class DisclaimerActivity extends BaseActivity {

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        prepareActionBar();
    }

    /**
     * init params
     */
    private void initParams() {
        webView = (WebView) findViewById(R.id.webviewContent);
        readHtmlFormAssets();
    }

    @Override
    protected int setContentLayout() {
        // This layout must contain webviewContent, which initParams looks up.
        return R.layout.webview_normal;
    }

    /**
     * preprare action bar
     */
    private void prepareActionBar() {
        String titleString = getResources().getString(R.string.disclaimer);
        setupActionBarRightIcon(true, false, false);
        setActionTile(titleString);
    }

    /**
     * read html file
     */
    private void readHtmlFormAssets() {
        // Applies to pages that declare no charset; it is set before loadUrl so that this load
        // uses it.
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Zero is a fully transparent ARGB colour, letting the window background show behind the
        // page.
        webView.setBackgroundColor(0); // 设置背景色
        webView.loadUrl(DeviceInfo.getAssetUrl(this, "aboutus_diclaimer"));
    }
}
