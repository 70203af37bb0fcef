/*
 * Hosts a three-tab manga screen where checking a radio button swaps the fragment in the content
 * container, and the starting tab comes from the launching intent's extras. onCreate must run
 * initParams before initRadioGroup, because the listener and the first click use the views and
 * fragment manager it looks up. getInstanceByIndex builds the fragment for a checked button id and
 * shows the settings icon only for the genres tab. It also sets that tab's view tag to true, and
 * removeTagWithoutId sets the other two tags to false. The settings icon opens a genre settings
 * screen for a result, and a back key press is consumed and routed to goHome.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.fragment.MangaGenresFragment;
import com.evrivex.manga.intlnew.business.module.manga.fragment.MangaPopularFragment;
import com.evrivex.manga.intlnew.business.module.manga.fragment.MangaUpdatesFragment;

public class MangaActivity extends BaseActivity{
	private RadioGroup tabGroup;
	private RadioButton updatesButton;
	private RadioButton popularButton;
	private RadioButton genresButton;
	private FragmentManager fragmentManager;
	/**
	 * Stays null when the activity is started without extras, which initRadioGroup checks before
	 * reading the start index.
	 */
	private Bundle extras;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		initRadioGroup();
		prepareActionBar();
		setSearchResultIndex(0);
		// Keeps the soft keyboard hidden when this window gets focus, even though a search icon is
		// shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	private void initParams() {
		tabGroup = (RadioGroup) findViewById(R.id.mangaMainTabGroup);
		updatesButton = (RadioButton) findViewById(R.id.mangaTopMenuUpdates);
		popularButton = (RadioButton) findViewById(R.id.mangaTopMenuPopular);
		genresButton = (RadioButton) findViewById(R.id.mangaTopMenugenres);
		fragmentManager = getSupportFragmentManager();
		extras = getIntent().getExtras();
	}
	private void initRadioGroup() {
		// The listener is installed before performClick below, so the initial programmatic click
		// already goes through it and fills the content container.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Fragment newInstance = getInstanceByIndex(checkedId);
				fragmentManager.beginTransaction().replace(R.id.mangaContent, newInstance).commit();
			}
		});
		// This is a child position, not a view id, and it defaults to 0 (the updates tab) when
		// there are no extras or the key is absent. For example, an EXTRA_INDEX of 2 clicks the
		// third child.
		int index = 0;
		if (extras != null){
			index = extras.getInt(ExtraKeys.EXTRA_INDEX, 0);
		}
		tabGroup.getChildAt(index).performClick();
		removeTagWithoutId(0);	
	}
	

	/**
	 * Only resets the tags of children 0 to 2 other than index and leaves the tag at index
	 * untouched, so callers set that one to true first. For example, index 1 sets false on
	 * children 0 and 2.
	 */
	public void removeTagWithoutId(int index){
		for(int i=0;i<=2;i++){
			if(i!=index){
				tabGroup.getChildAt(i).setTag(false);
			}
		}
	}
	private void prepareActionBar() {
		String title 	= getResources().getString(R.string.manga);
		searchIcon.setVisibility(View.VISIBLE);	
		menuIcon.setVisibility(View.VISIBLE);
		setActionTile(title);	
		setDrawerLockModeUnlocked();
		setDrawerItemSelected(R.id.popUpMenuGeneralManga);
		// Only the genres tab makes this icon visible, and the request code 10012 is the number
		// that onActivityResult compares against.
		settingsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GenresSettingActivity.class);
				startActivityForResult(intent, 10012);
			}
		});
	}
	@Override
	protected int setContentLayout() {
		return R.layout.activity_manga;
	}

	
	/**
	 * checkId is a RadioButton view id, not a position. Any unknown id falls back to a fresh
	 * updates fragment with tab 0 marked.
	 */
	private Fragment getInstanceByIndex(int checkId){
		Fragment instance = null;
		switch (checkId) {
		case R.id.mangaTopMenuUpdates:
			settingsIcon.setVisibility(View.GONE);
			instance = new MangaUpdatesFragment();
			((MangaUpdatesFragment)instance).setActivity(this);
			tabGroup.getChildAt(0).setTag(true);
			removeTagWithoutId(0);
			break;
		case R.id.mangaTopMenuPopular:
			settingsIcon.setVisibility(View.GONE);
			instance = new MangaPopularFragment();
			((MangaPopularFragment)instance).setActivity(this);
			tabGroup.getChildAt(1).setTag(true);
			removeTagWithoutId(1);
			break;
		case R.id.mangaTopMenugenres:
			settingsIcon.setVisibility(View.VISIBLE);
			instance = new MangaGenresFragment();
			tabGroup.getChildAt(2).setTag(true);
			removeTagWithoutId(2);
			break;

		default:
			settingsIcon.setVisibility(View.GONE);
			instance = new MangaUpdatesFragment();
			tabGroup.getChildAt(0).setTag(true);
			removeTagWithoutId(0);
			break;
		}
		return instance;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch tests the returned result code, not the request code, against 10012. On a
		// match it rebuilds the genres fragment, replaces the current content and resets the tags
		// of the other tabs.
		switch(resultCode){
		case 10012:
			tabGroup.getChildAt(4).performClick();
			Fragment instance = getInstanceByIndex(R.id.mangaTopMenugenres);
			fragmentManager.beginTransaction().replace(R.id.mangaContent, instance).commit();
			removeTagWithoutId(2);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the down action of the back key is consumed here, and every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goHome();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
