/*
 * Shows a user's comments and their replies under two tabs, for the user and the comment detail id
 * given in the launch extras. onCreate reads the extras, then sets the tab labels, the title and
 * the tab listener, in that order. Each tab check replaces the content with a new fragment. The
 * fragments can read the email, the self flag and the comment detail id through public accessors.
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
import com.evrivex.manga.intlnew.business.module.userhome.fragment.UserHomeCommentReplyFragment;
import com.evrivex.manga.intlnew.business.module.userhome.fragment.UserHomeCommentsFragment;

public class UserHomeCommentActivity extends BaseActivity
{
//获取相关参数
private String email;
private String userName;
/**
 * Defaults to 0 when the extra is absent; setBundleCommentDetailId can change it later.
 */
private long commentDetailId;
private boolean isSelf;
//定义 tab 按钮
private RadioButton commentTab;
private RadioButton replyTab;
private RadioGroup tabGroup;
private FragmentManager fragmentManager;
private Fragment currentFragment;

@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	this.email =getIntent().getStringExtra("email");
	this.userName = getIntent().getStringExtra("name");
	this.commentDetailId = getIntent().getLongExtra("commentDetailId", 0);
	this.isSelf = getIntent().getBooleanExtra("isSelf",false);
	initParams();
	prepareActionBar();
	initRadioGroup();
}

private void initParams() 
{
	tabGroup = (RadioGroup) findViewById(R.id.fragment_main_tab_group);
	commentTab = (RadioButton) findViewById(R.id.fragment_main_tab_one);
	replyTab = (RadioButton) findViewById(R.id.fragment_main_tab_two);
	fragmentManager = getSupportFragmentManager();
	commentTab.setText(this.getString(R.string.Comment));
	replyTab.setText(this.getString(R.string.reply_capital));
}


private void initRadioGroup()
{
	tabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			currentFragment=getInstanceByIndex(checkedId);
			fragmentManager.beginTransaction().replace(R.id.favoritesContent, currentFragment).commit();
		}
	});
	// The start child comes from the index extra, default 0. performClick on a radio button fires
	// the listener above, so the listener must be set first.
	int index = getIntent().getIntExtra(ExtraKeys.EXTRA_INDEX, 0);
	tabGroup.getChildAt(index).performClick();
	removeTagWithoutId(0);
}

/** 获取TAB相关数据实体 */
private Fragment getInstanceByIndex(int position)
{
	BaseFragment fragment;
	// Tab one gives the comments fragment and marks child 0. Tab two gives the reply fragment,
	// marks child 2 and passes 2 to setSearchResultIndex. Any other id falls back to comments. A
	// new fragment is built on every check change.
	switch (position) {
	case R.id.fragment_main_tab_one:
		fragment =new UserHomeCommentsFragment();
		tabGroup.getChildAt(0).setTag(true);
		removeTagWithoutId(0);
		setSearchResultIndex(0);
		break;
	case R.id.fragment_main_tab_two:
		fragment = new UserHomeCommentReplyFragment();
		tabGroup.getChildAt(2).setTag(true);
		removeTagWithoutId(2);
		setSearchResultIndex(2);
		break;
	default:
		fragment = new UserHomeCommentsFragment();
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
	// Sets tag false on children 0 to 2, except the given one, so the group needs at least three
	// children.
	for (int i = 0; i <= 2; i++) 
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
	// Reads isSelf from the extras bundle, which must exist. Your own comments get a fixed title.
	// For another user, the name is cut to 10 characters plus "..." when longer and then put into
	// a format string.
	if (getIntent().getExtras().getBoolean("isSelf", false)) {
    title = this.getResources().getString(R.string.user_comment);	
	}else {
	title=userName;
	if (title.length() > 10) {
		title = title.substring(0, 10)+ "...";
	}
	title = this.getResources().getString(R.string.other_comment, title);
  }
	setupActionBarRightIcon(true, false, false);
	setActionTile(title);
	loadingView.setVisibility(View.GONE);
}


public String getEmail()
{
	return email;
}

public void setBundleCommentDetailId(long commentDetailId)
{
// Lets a fragment replace the id that getBundleCommentDetailId later returns.
this.commentDetailId=commentDetailId;
}

public long getBundleCommentDetailId()
{
	return commentDetailId;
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
