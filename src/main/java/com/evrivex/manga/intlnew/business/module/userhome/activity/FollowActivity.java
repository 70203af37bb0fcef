/*
 * Shows two switchable lists for the user given by the email and name extras, followers and
 * following, each a fragment in one shared content container. onCreate wires the two radio tabs
 * and the title bar, then calls showFragment for the start tab. Each tab click calls showFragment
 * again, which hides both fragments and then adds or shows one. The fragments report back through
 * sendOperation and sendType, and showFragment reads that shared state on the next switch to
 * decide whether to replace a fragment with a fresh instance.
 */
package com.evrivex.manga.intlnew.business.module.userhome.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.userhome.fragment.FollowFragment;
import com.evrivex.manga.intlnew.business.module.userhome.fragment.FollowesFragment;
import com.evrivex.manga.intlnew.business.module.userhome.fragment.FollowingFragment;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

public class FollowActivity extends BaseActivity implements OnClickListener, FollowFragment.FollowCallback 
{

/**
 * Set by the fragments through sendOperation. A value of 1 with a matching type makes showFragment
 * recreate that tab's fragment, and it is reset to 0 whenever a fragment is added.
 */
private int operation;
/**
 * Set through sendType; showFragment compares it with "following" for the followers tab and with
 * "follower" for the following tab.
 */
private String type;
//判断显示哪一页面
private FollowesFragment followesFragment;
private FollowingFragment followingFragment;
//定义 tab 按钮
private RadioButton followesTab;
private RadioButton followingTab;
//记录Fragment索引
private int currentIndex;
private FragmentManager fragmentManager;
//获取相关参数
private String email;
private String name;
private static FollowActivity instance;
private boolean useSavedIndex = false;
//上次点击标题的时间，用于判断双击
private long lastClickTime = 0L;

@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	followesTab = (RadioButton) findViewById(R.id.fragment_main_tab_one);
	followingTab = (RadioButton) findViewById(R.id.fragment_main_tab_two);
	fragmentManager = getSupportFragmentManager();
	// After recreation the fragment manager still holds both fragments, so they are looked up by
	// the same tags showFragment adds them under; without this, showFragment would add a second
	// copy.
	if (savedInstanceState != null) {
		followesFragment = (FollowesFragment) fragmentManager.findFragmentByTag("followes");
		followingFragment = (FollowingFragment) fragmentManager.findFragmentByTag("following");
	}
	Typeface typeFace =Typeface.createFromAsset(getAssets(),"fonts/arial_narrow.ttf");  
	followesTab.setTypeface(typeFace);  
	followingTab.setTypeface(typeFace); 
	followesTab.setText(this.getResources().getString(R.string.followes));
	followingTab.setText(this.getResources().getString(R.string.following));
	followesTab.setOnClickListener(this);
	followingTab.setOnClickListener(this);
	this.email =getIntent().getStringExtra("email");
	this.name = getIntent().getStringExtra("name");
	prepareActionBar();
	getActionTitleTX().setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// Two title clicks less than 1000 ms apart scroll the visible list back to the top,
			// e.g. clicks at 5000 and 5600 ms give 600 < 1000. lastClickTime is updated on every
			// click, so a third quick click also scrolls.
			if (System.currentTimeMillis() - lastClickTime < 1000)
		    {
			 if (followesFragment != null && !followesFragment.isHidden()) 
			 {
				 followesFragment.getFollowListView().setSelection(0);
			} else if (followingFragment != null && !followingFragment.isHidden()) 
			{
				followingFragment.getFollowListView().setSelection(0);
			}
		    }
		lastClickTime = System.currentTimeMillis();		
		}
	});
	// The start tab comes from the index extra, default 0. Index 0 checks the followers tab and 1
	// the following tab; any other value checks neither, and showFragment then only hides.
	int index = getIntent().getIntExtra(ExtraKeys.EXTRA_INDEX, 0);
	   if (useSavedIndex) {
	    index = currentIndex;
	   }
	   if (index == 0) {
	    followesTab.setChecked(true);
	   } else if (index == 1) {
	    followingTab.setChecked(true);
	   }	
	   showFragment(index);
}

/** 装载Actionbar数据 */
private void prepareActionBar()
{
	setupActionBarRightIcon(true, false, false);
	setActionTile(name);
	loadingView.setVisibility(View.GONE);
}

@Override
protected int setContentLayout() 
{
	return R.layout.fragments;
}

@Override
public void onClick(View v) 
{
	switch (v.getId()) {
	case R.id.fragment_main_tab_one:
		showFragment(0);
	    break;
	case R.id.fragment_main_tab_two:
		showFragment(1);
		break;
	default:
		break;
	}
}

/** 关联访问对象 */
private Bundle prepareBundle()
{
	// A new bundle on each call, so every newly created fragment gets its own arguments holding
	// the email and name extras.
	Bundle bund = new Bundle();
	bund.putString("email", email);
	bund.putString("name", name);
	return bund; 
}

/** 显示Fragment页面 */
public void showFragment(int index)
{
	// Every call hides both fragments first, so at most one is visible after the commit.
	this.currentIndex = index;
	FragmentTransaction transaction = fragmentManager.beginTransaction();
	hideFragments(transaction);
	Bundle folloewsBund = prepareBundle();
	switch (index) {
	case 0:
		if (followesFragment == null) {
			followesFragment = new FollowesFragment();
			followesFragment.setArguments(folloewsBund);
			transaction.add(R.id.favoritesContent,followesFragment, "followes");
			operation = 0;
		}else {
			// With a cached session, the followers fragment is rebuilt after the fragments last
			// reported operation 1 with type "following". The old one is removed in its own
			// transaction, committed before the main one, and a new instance is added under the
			// same tag so it loads again.
			if (UserApi.getCachedUserSession(this.getActivity()) != null) {
				if (operation ==1 && "following".equals(type)) 
				{
			FragmentTransaction ft =fragmentManager.beginTransaction();
					ft.remove(followesFragment);
				    ft.commit();
					Bundle folloesBund1 = prepareBundle();
					followesFragment = new FollowesFragment();
					followesFragment.setArguments(folloesBund1);
					transaction.add(R.id.favoritesContent, followesFragment, "followes");
					operation=0;
				}else {
					transaction.show(followesFragment);
				}
			}else {
				transaction.show(followesFragment);
			}
		}
		break;
     case 1:
    	 if (followingFragment ==null) {
    		 followingFragment = new FollowingFragment();
    		 followingFragment.setArguments(folloewsBund);
    		 transaction.add(R.id.favoritesContent,followingFragment, "following");
    		 operation=0;
    	 }else {
    		 // Mirrors the followers case: the following fragment is rebuilt after operation 1
    		 // with type "follower".
    		 if (UserApi.getCachedUserSession(this.getActivity()) != null) {
    			 if (operation == 1&& "follower".equals(type)) 
    			 {
			FragmentTransaction ft =fragmentManager.beginTransaction();
					ft.remove(followingFragment);
				    ft.commit();
					Bundle folloesBund1 = prepareBundle();
				    followingFragment = new FollowingFragment();
				    followingFragment.setArguments(folloesBund1);
					transaction.add(R.id.favoritesContent, followingFragment, "following");
					operation=0;
				}else {
					transaction.show(followingFragment);
				}
			}else {
				transaction.show(followingFragment);
			}
    	 }
    	 break;
	default:
		break;
	}
	transaction.commit();
}

public void hideFragments(FragmentTransaction transaction)
{
	// Fragments still null have not been created yet and are skipped.
	if (followesFragment !=null) {
		transaction.hide(followesFragment);
	}
	if (followingFragment !=null) {
		transaction.hide(followingFragment);
	}
}

public static FollowActivity getInstance()
{
	if (instance ==null) 
	{
		instance = new FollowActivity();
	}
	return instance;
}

@Override
public void sendOperation(int operation) 
{
	// Callback from a fragment; the stored value only takes effect on the next showFragment call.
	this.operation=operation;
}

@Override
public void sendType(String type) 
{
	this.type =type;
}

}
