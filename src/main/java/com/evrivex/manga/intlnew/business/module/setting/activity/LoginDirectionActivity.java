/*
 * Shows a static login introduction from activity_login_direction under an action bar titled
 * login_direction, hiding the layout's ad title and ad content views when the screen is created.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;

/**
 * 登录功能简介界面
 */
public class LoginDirectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getResources().getString(R.string.login_direction);
        // Same action bar icon setup as the other setting screens, with only the title changed.
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
        TextView adTitle = (TextView) findViewById(R.id.tv_login_direction_ad);
        TextView adContent = (TextView) findViewById(R.id.tv_login_direction_ad_content);
        //Hide the ad title and content
        adTitle.setVisibility(View.GONE);
        adContent.setVisibility(View.GONE);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_login_direction;
    }
}
