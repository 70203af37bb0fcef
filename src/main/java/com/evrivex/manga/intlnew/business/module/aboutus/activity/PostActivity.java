/*
 * Works like DisclaimerActivity but loads the aboutus_post asset and titles the screen with
 * postYourWorks.
 */
package com.evrivex.manga.intlnew.business.module.aboutus.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;

public class PostActivity extends BaseActivity {

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        prepareActionBar();
    }

    private void initParams() {
        webView = (WebView) findViewById(R.id.webviewContent);
        readHtmlFormAssets();
    }

    @Override
    protected int setContentLayout() {
        // Shares webview_normal with DisclaimerActivity, so the layout must provide
        // webviewContent.
        return R.layout.webview_normal;
    }

    private void prepareActionBar() {
        String titleString = getResources().getString(R.string.postYourWorks);
        setupActionBarRightIcon(true, false, false);
        setActionTile(titleString);
    }

    private void readHtmlFormAssets() {
        // The settings object belongs to this WebView, so the encoding set here affects the
        // following loadUrl.
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // 0 is transparent ARGB, so the page sits on the window background.
        webView.setBackgroundColor(0); // 设置背景色
        // DeviceInfo.getAssetUrl resolves the asset name to a URL that loadUrl can open.
        webView.loadUrl(DeviceInfo.getAssetUrl(this, "aboutus_post"));
    }
}
