/*
 * Shows a bundled HTML page from the app's assets in a WebView under an action bar titled with the
 * postYourWorks string; the page starts loading during creation, before the action bar is set up.
 */
package com.evrivex.manga.intlnew.business.module.email.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;

public class SendEmailActivity extends BaseActivity {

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

    private void prepareActionBar() {
        String title = getResources().getString(R.string.postYourWorks);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.webview_normal;
    }


    private void readHtmlFormAssets() {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Colour 0 is fully transparent, so the layout's background shows wherever the page draws
        // none.
        webView.setBackgroundColor(0);
        webView.loadUrl("file:///android_asset/html/aboutus_post_manga.html");
    }
}
