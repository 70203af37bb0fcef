/*
 * Lists the languages from the language_sort_options array and applies the one the user taps. A
 * tap on a row other than the stored KEY_LANGUAGE index clears all check states, checks that row,
 * saves its position, switches the language through DeviceInfo and restarts the app at
 * SplashActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.SplashActivity;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.setting.adapter.LanguageAdapter;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

/**
 * 语言设置界面
 */
public class LanguageActivity extends BaseActivity {

    private ListView languageListView;
    /**
     * The array order defines the index stored as the language preference, so reordering it
     * changes what saved values mean.
     */
    private String[] languageNames;
    private LanguageAdapter languageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        prepareActionBar();
        initListView();
    }

    private void initParams() {
        languageListView = (ListView) findViewById(R.id.languageListView);
        languageNames = getResources().getStringArray(R.array.language_sort_options);
    }

    private void prepareActionBar() {
        String title = getResources().getString(R.string.setting_language);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    private void initListView() {
        languageAdapter = new LanguageAdapter(this, languageNames);
        languageListView.setAdapter(languageAdapter);
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Defaults to -1 when nothing is saved, so the first tap on any row counts as a
                // change.
                int languagePrefs = ((Integer) SharedPrefs.getDefaultPreference(LanguageActivity.this,
                        PrefKeys.KEY_LANGUAGE, Integer.valueOf(-1))).intValue();
                // Tapping the language already saved does nothing and causes no restart.
                if (languagePrefs != position) {
                    // Check states are keyed by the position as a string, "0" to "n-1"; clearing
                    // every key first leaves exactly one row checked.
                    for (int index = 0; index < languageNames.length; index++) {
                        languageAdapter.getCheckedStates().put(String.valueOf(index), false);
                    }
                    languageAdapter.getCheckedStates().put(String.valueOf(position), true);
                    SharedPrefs.putDefaultPreference(LanguageActivity.this, PrefKeys.KEY_LANGUAGE, Integer.valueOf(position));
                    languageAdapter.notifyDataSetChanged();
                    //切换国际化语言
                    DeviceInfo.switchLanguage(LanguageActivity.this, position);
                    Intent intent = new Intent();
                    intent.setClass(LanguageActivity.this, SplashActivity.class);
                    // If SplashActivity is already in the task, the activities above it, this one
                    // included, are removed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_language;
    }
}
