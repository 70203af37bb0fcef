/*
 * Loads another user's favorites for the email extra and shows them under tabs in one content
 * container. onCreate finds the views, sets the title and calls retrieveData, which either shows
 * the network prompt or requests the favorites from HomeClient. A successful response is split
 * into manga and original lists, kept in fields with public getters. Only after that does
 * initRadioGroup install the tab listener and click a start tab, so the tab fragment is created
 * once the lists are filled. The refresh button reruns retrieveData.
 */
package com.evrivex.manga.intlnew.business.module.userhome.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.favorites.to.BookTO;
import com.evrivex.manga.intlnew.business.module.userhome.fragment.OtherFavoritesMangaFragment;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;
import com.evrivex.manga.intlnew.usertools.home.HomeClient;

import java.util.ArrayList;
import java.util.List;

public class OtherFavoritesActivity extends BaseActivity
{

private String email;
private String userName;
private RadioGroup mainTabGroup;
private Fragment currentFragment;
private FragmentManager fragmentManager;
private LinearLayout favoritesMainLayout;
private LinearLayout networkPromptView;
private Button refreshButton;
/**
 * Both lists stay null until a response with at least one child arrives, and a later response
 * without children leaves the earlier lists in place.
 */
private List<BookTO> favoritesMangaList=null;
private List<BookTO> favoritesOriginalList=null;

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	this.email=getIntent().getStringExtra("email");
	this.userName = getIntent().getStringExtra("name");
	initParams();
	prepareActionBar();
	retrieveData();
}

private void retrieveData()
{
	// With no network, the layout and the refresh prompt are shown and the spinner is hidden. With
	// a null or empty email no request is made, so the spinner from prepareActionBar stays visible
	// and the main layout stays hidden.
	if (!NetworkChecker.isNetworkAvailable(this)) 
	{
		favoritesMainLayout.setVisibility(View.VISIBLE);
		networkPromptView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}else {
		if (!TextUtils.isEmpty(email))
		{
       HomeClient.getInstance().getOtherFavorites(this, email, new DataCallback() {
		
		@Override
		public void notifyData(Object data) 
		{
			onUserDataLoaded((UserJsonTO)data);
		}

		@Override
		public void onRequestFailed(Exception e) 
		{
			favoritesMainLayout.setVisibility(View.VISIBLE);
    		networkPromptView.setVisibility(View.VISIBLE);
    		loadingView.setVisibility(View.GONE);
		}

		public void onUserDataLoaded(UserJsonTO userJsonTO)
		{
			favoritesMainLayout.setVisibility(View.VISIBLE);
			networkPromptView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			// Each child becomes a BookTO and goes to the manga or the original list by a
			// case-insensitive type match; children of any other type are dropped.
			if (userJsonTO != null && userJsonTO.getChild() !=null && userJsonTO.getChild().size() > 0) 
			{
				favoritesMangaList =new ArrayList<BookTO>();
				favoritesOriginalList = new ArrayList<BookTO>();
				for (UserJsonTO userTO : userJsonTO.getChild()) 
				{
					BookTO bookTO = new BookTO();
					bookTO.setBookID(userTO.getBookId());
					bookTO.setTitle(userTO.getBookName());
					bookTO.setType(userTO.getBookType());
					bookTO.setImageUrl(userTO.getImageUrl());
					bookTO.setLatestUpdatedChapter(userTO.getLastCharpter());
					if (ExtraKeys.EXTRA_TAB_MANGA.equalsIgnoreCase(userTO.getBookType())) {
						favoritesMangaList.add(bookTO);
					}else if (ExtraKeys.EXTRA_TAB_ORIGINAL.equalsIgnoreCase(userTO.getBookType())) {
						favoritesOriginalList.add(bookTO);
					}
				}
			}
			// Runs even when no children came back, so a tab still opens with the lists null or
			// unchanged.
			initRadioGroup();
		}
	});
		}
	}
}

public List<BookTO> getFavoritesMangaList() {
	return favoritesMangaList;
}

public List<BookTO> getFavoritesOriginalList() {
	return favoritesOriginalList;
}

private void initParams() 
{
	mainTabGroup = (RadioGroup) findViewById(R.id.favoritesMainTabGroup);
	fragmentManager =getSupportFragmentManager();
	//不显示Community TAB分页
	findViewById(R.id.favoritesCommunity).setVisibility(View.GONE);
	favoritesMainLayout = (LinearLayout) findViewById(R.id.favorites_main);
	networkPromptView = (LinearLayout) findViewById(R.id.favorites_network_prompt_view);
	refreshButton = (Button) networkPromptView.findViewById(R.id.default_network_prompt_refresh_btn);
	// Hidden until retrieveData finishes, so the tabs do not show before any data exists.
	favoritesMainLayout.setVisibility(View.GONE);
	refreshButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// Puts the screen back into the loading state before the retry. Each successful retry
			// calls initRadioGroup again, which clicks a tab and replaces the fragment.
			favoritesMainLayout.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			retrieveData();
		}
	});
}


private void initRadioGroup()
{
	mainTabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			currentFragment=getInstanceByIndex(checkedId);
			// commitAllowingStateLoss lets the replace go through even when the network callback
			// arrives after the activity state was saved.
			fragmentManager.beginTransaction().replace(R.id.favoritesContent, currentFragment).commitAllowingStateLoss();
		}
	});
	
	// getIsNeedOpenManga picks the start tab, child 2 when false and child 0 when true; the other
	// children get tag false.
	if (!getIsNeedOpenManga()) 
	{
		mainTabGroup.getChildAt(2).performClick();
		//其余被tag置为false
		removeTagWithoutId(2);
	}else {
		mainTabGroup.getChildAt(0).performClick();
		removeTagWithoutId(0);
	}
}


/** 获取TAB相关数据实体 */
private Fragment getInstanceByIndex(int position)
{
	Fragment fragment;
	// Both branches build the same manga fragment and tag child 0, so any checked tab shows the
	// manga list.
	switch (position) {
	case R.id.favoritesManga:
		fragment =new OtherFavoritesMangaFragment();
		mainTabGroup.getChildAt(0).setTag(true);
		removeTagWithoutId(0);
		setSearchResultIndex(0);
		break;
	default:
		fragment = new OtherFavoritesMangaFragment();
		mainTabGroup.getChildAt(0).setTag(true);
		removeTagWithoutId(0);
		setSearchResultIndex(0);
		break;
	}
	return fragment;
}

/** 当前TAB分页余下的TAB分页均被置为false */
public void removeTagWithoutId(int index)
{
	// Touches children 0 to 2, so the group needs at least three children.
	for(int i=0;i<=2;i++)
	 {
		if(i!=index)
		{
			mainTabGroup.getChildAt(i).setTag(false);
		}
	 }
}

private void prepareActionBar()
{
	String title=userName;
	// Names over 10 characters are cut to 10 plus "...", e.g. "abcdefghijkl" becomes
	// "abcdefghij..." before going into the title format. The name extra must be present, since a
	// null name fails here.
	if (title.length() > 10) 
	{
		title = title.substring(0, 10)+ "...";
	}
	title = this.getResources().getString(R.string.other_favorites, title);
	setupActionBarRightIcon(true, false, false);
	setActionTile(title);
	loadingView.setVisibility(View.VISIBLE);
}

@Override
protected int setContentLayout() 
{
	return R.layout.activity_favorites;
}

}
