/*
 * Shows a user's community topics and their replies under two tabs, for the user and the community
 * id given in the launch extras. onCreate reads the extras, then sets the tab labels, the title
 * and the tab listener, in that order. Each tab check replaces the content with a newly built
 * fragment. The fragments can read the email, the self flag and the community id through public
 * accessors, and can change that id through a setter.
 */
package com.evrivex.manga.intlnew.business.module.userhome.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.userhome.fragment.UserHomeCommunityFragment;
import com.evrivex.manga.intlnew.business.module.userhome.fragment.UserHomeCommunityReplyFragment;

public class UserHomeCommunityActivity extends BaseActivity
{

	//获取相关参数
	private String email;
	private boolean isSelf;
	//定义 tab 按钮
	private RadioButton topicTab;
	private RadioButton replyTab;
	private RadioGroup tabGroup;
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Null until the communityId extra or setBundleCommunityDetailId sets it.
     */
    private String communityId = null;
    private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.email =getIntent().getStringExtra("email");
		this.userName = getIntent().getStringExtra("name");
		this.communityId = getIntent().getStringExtra("communityId");
		this.isSelf = getIntent().getBooleanExtra("isSelf",false);
		initParams();
		prepareActionBar();
		initRadioGroup();
	}

	private void initParams() 
	{
		tabGroup = (RadioGroup) findViewById(R.id.fragment_main_tab_group);
		topicTab = (RadioButton) findViewById(R.id.fragment_main_tab_one);
		replyTab = (RadioButton) findViewById(R.id.fragment_main_tab_two);
		fragmentManager = getSupportFragmentManager();
		topicTab.setText(this.getString(R.string.topic_capital));
		replyTab.setText(this.getString(R.string.reply_capital));
	}


	private void initRadioGroup()
	{
		tabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				currentFragment = getInstanceByIndex(checkedId);
				fragmentManager.beginTransaction().replace(R.id.favoritesContent, currentFragment).commit();
			}
		});
		// The start child comes from the index extra, default 0. performClick fires the listener
		// set just above, which creates and shows the first fragment.
		int index = getIntent().getIntExtra(ExtraKeys.EXTRA_INDEX, 0);
		tabGroup.getChildAt(index).performClick();
		removeTagWithoutId(0);
	}

	/** 获取TAB相关数据实体 */
	private Fragment getInstanceByIndex(int position)
	{
		BaseFragment fragment;
		// Tab one gives the topics fragment and marks child 0. Tab two gives the reply fragment,
		// marks child 2 and passes 2 to setSearchResultIndex. Unknown ids fall back to topics.
		switch (position)
		{
		case R.id.fragment_main_tab_one:
			fragment =new UserHomeCommunityFragment();
			tabGroup.getChildAt(0).setTag(true);
			removeTagWithoutId(0);
			setSearchResultIndex(0);
			break;
		case R.id.fragment_main_tab_two:
			fragment = new UserHomeCommunityReplyFragment();
			tabGroup.getChildAt(2).setTag(true);
			removeTagWithoutId(2);
			setSearchResultIndex(2);
			break;
		default:
			fragment = new UserHomeCommunityFragment();
			tabGroup.getChildAt(0).setTag(true);
			removeTagWithoutId(0);
			setSearchResultIndex(0);
			break;
		}
		return fragment;
	}

	/** 当前TAB分页余下的TAB分页均被置为false */
	public void removeTagWithoutId(int index)
	{
		// Sets tag false on children 0 to 2, except the given one, so the group needs at least
		// three children.
		for(int i=0;i<=2;i++)
		 {
			if(i!=index)
			{
				tabGroup.getChildAt(i).setTag(false);
			}
		 }
	}

	private void prepareActionBar()
	{
		String title;
		// Reads isSelf from the extras bundle, which must exist. Your own page gets a fixed title.
		// Another user's name is shortened past 10 characters, e.g. "abcdefghijkl" becomes
		// "abcdefghij...", and then formatted into the title.
		if (getIntent().getExtras().getBoolean("isSelf", false))
		{
			title = getResources().getString(R.string.user_community);	
		}else 
		{
		title=userName;
		if (title.length() > 10) {
			title = title.substring(0, 10)+ "...";
		}
		title = getResources().getString(R.string.other_community, title);
	  }
		setupActionBarRightIcon(true, false, false);
		setActionTile(title);
		loadingView.setVisibility(View.GONE);
	}
	
	
	public String getEmail()
	{
		return email;
	}

	public void setBundleCommunityDetailId(String communityId)
	{
		// Lets a fragment replace the id that getBundleCommunityDetailId later returns.
		this.communityId=communityId;
	}

	public String getBundleCommunityDetailId()
	{
		return communityId;
	}

	public boolean isSelf()
	{
		return isSelf;
	}

	@Override
	protected int setContentLayout()
	{
		return R.layout.fragments;
	}

}
