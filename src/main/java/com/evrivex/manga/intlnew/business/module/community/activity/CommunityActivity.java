/*
 * Runs the community screen, switching one container between three list fragments (all, hot and
 * group) and passing the group mode and key to each. onCreate reads the "communityGroupBy" extra.
 * With "community" it sets up the general layout with a sort popup and a group tab; with any other
 * value it sets up a single-group layout and hides the group tab. It then restores the saved tab
 * index and calls showFragment. showFragment hides every existing fragment in one transaction,
 * then adds or shows the chosen one and records it in currentTab. onSaveInstanceState saves
 * currentTab and onActivityResult reuses it. A handler registered with NotificationManager in
 * onCreate, and cleared in onDestroy, shows the unread dot when a message arrives.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.community.fragment.CommunityALLFragment;
import com.evrivex.manga.intlnew.business.module.community.fragment.CommunityGroupFragment;
import com.evrivex.manga.intlnew.business.module.community.fragment.CommunityHOTFragment;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.notification.NotificationManager;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.util.Map;

public class CommunityActivity extends BaseActivity implements View.OnClickListener {
	private RadioButton allTab,hotTab, groupTab;
	private FragmentManager fragmentManager;
	private CommunityALLFragment allFragment;
	private CommunityHOTFragment hotFragment;

	private CommunityGroupFragment groupFragment;

	/**
	 * Filled only by getInstance, which constructs an object with new when none is stored;
	 * onCreate never assigns this field.
	 */
	private static CommunityActivity instance;
	private boolean useCurrentTab = false;

	private Bundle savedState;
	/**
	 * Time in milliseconds of the previous title tap, compared with the next tap to detect a
	 * double tap.
	 */
	private long lastClickTime = 0;

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				// a new community message arrived: show the unread dot
				if (actionMessageDot.getVisibility() != View.VISIBLE) {
					actionMessageDot.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Built once in initFavoritesSortPopup at the end of onCreate; onClick dereferences it, so
	 * that method must have run before the sort control is tapped.
	 */
	private PopupWindow sortPopup;

	private ImageView sortAtozArrow;
	private ImageView sortAddedArrow;

    private TextView sortAtozText;
    private TextView sortAddedText;

    /**
     * Read only when groupBy is "group"; it comes from the intent and can be replaced by a 1003
     * result.
     */
    private String groupKey;
    private String groupBy;

	/**
	 * Group titles from CommunityHandler, used to resolve groupKey into the action bar title.
	 */
	private Map<String, String> groupMap;

	/**
	 * 0 is ALL, 1 is HOT and 2 is GROUP, as interpreted by showFragment.
	 */
	private int currentTab;

	// 1 means the ALL fragment has to be recreated on its next display
	private int allFragmentMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allTab = (RadioButton) findViewById(R.id.communityTopMenuALL);
		hotTab = (RadioButton) findViewById(R.id.communityTopMenuHOT);
		groupTab = (RadioButton) findViewById(R.id.communityTopMenuGROUP);

		fragmentManager = getSupportFragmentManager();
		savedState = savedInstanceState;
		// After recreation the fragment manager restores the fragments under their tags, so the
		// fields are reattached here; otherwise showFragment would add a second copy on top of
		// each restored one.
		if (savedState != null) {
			allFragment = (CommunityALLFragment) fragmentManager.findFragmentByTag("ALL");
			hotFragment = (CommunityHOTFragment) fragmentManager.findFragmentByTag("HOT");
			groupFragment = (CommunityGroupFragment) fragmentManager.findFragmentByTag("GROUP");
		}
		allTab.setOnClickListener(this);
		hotTab.setOnClickListener(this);
		groupTab.setOnClickListener(this);

		groupMap = CommunityHandler.getInstance().getGroupTitles(this);

        Intent intent = getIntent();
        groupBy = intent.getStringExtra("communityGroupBy");
		// Any value other than "community" is treated as single-group mode.
		if ( groupBy.equals("community")) {
			String title = getResources().getString(R.string.community);
			setupActionBarRightIcon(false, false, true, true, false, false, false, false, true);
			setActionTile(title);
			setDrawerLockModeUnlocked();
			setDrawerItemSelected(R.id.popUpMenuGeneralCommunity);
            // The sort control is wired only in community mode, so in group mode tapping it does
            // nothing.
            categoriesSortLayout.setOnClickListener(this);
		} else {
			groupKey = intent.getStringExtra("groupKey");
			setupActionBarRightIcon(true, false, false, true);
			String title = CommunityHandler.getInstance().resolveGroupTitle(groupMap, groupKey);
			// The long group title is shortened for the action bar; the comparison ignores case.
			if ("Manga Recommendation".equalsIgnoreCase(title)) {
				title = "Recommendation";
			}
			setActionTile(title);
			setDrawerItemSelected(R.id.popUpMenuGeneralCommunity);
			// Besides hiding the tab, GONE here is how onKeyDown tells group mode from community
			// mode.
			groupTab.setVisibility(View.GONE);
		}

		ImageView showEmail = (ImageView) findViewById(R.id.showEmail);
		showEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no cached session, login is opened with request code 0, and
				// onActivityResult then shows tab 0 if the login succeeded.
				if (UserApi.getCachedUserSession(getActivity()) == null) {
					Intent intent = new Intent(CommunityActivity.this, LoginActivity.class);
					CommunityActivity.this.startActivityForResult(intent, 0);
				} else {
					Intent toWriteTopic = new Intent(getActivity(), CommunityWriteActivity.class);
					toWriteTopic.putExtra("language", DeviceInfo.getLanguage(CommunityActivity.this
							.getActivity()));
                    toWriteTopic.putExtra("communityGroupBy", groupBy);
                    if (groupBy.equals("group")) {
                        toWriteTopic.putExtra("groupKey", groupKey);
                    }
					// Request code 1001. The write screen's result codes 1002 and 1003 are handled
					// in the resultCode switch of onActivityResult.
					CommunityActivity.this.startActivityForResult(toWriteTopic, 1001);
				}
			}
		});

		// a double tap on the title scrolls the visible list back to the top
		getActionTitleTX().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two taps less than 1000 ms apart count as a double tap. For example, taps at
				// 5000 and 5600 differ by 600 and scroll to the top. lastClickTime is updated
				// after every tap, so a third tap at 6400 is compared with 5600 and scrolls again.
				if (System.currentTimeMillis() - lastClickTime < 1000) {
					// Fragments that were never created are null here and are skipped.
					if (allFragment != null && !allFragment.isHidden()) {
						allFragment.getCommunity_LV().setSelection(0);
					} else if (hotFragment != null && !hotFragment.isHidden()) {
						hotFragment.getCommunity_LV().setSelection(0);
					}else{
					    if(groupFragment != null && !groupFragment.isHidden()){
                            groupFragment.getCommunity_group_LV().setSelection(0);
                        }
                    }
				}
				lastClickTime = System.currentTimeMillis();
			}
		});

		// Defaults to the ALL tab unless a saved index exists.
		int index = 0;
		if (savedState != null && savedState.containsKey(ExtraKeys.EXTRA_INDEX)) {
			index = savedState.getInt(ExtraKeys.EXTRA_INDEX, 0);
		}

		if (useCurrentTab) {
			index = currentTab;
		}

		// Index 2 checks neither radio button, though showFragment still shows the group list.
		if (index == 0) {
			allTab.setChecked(true);
		} else if (index == 1) {
			hotTab.setChecked(true);
		}

		showFragment(index);

		AnalyticsReporter.reportAction(this, "page", "community", 1, "read");
		// Registered so NotificationManager can post new-message events to this screen's dot.
		NotificationManager.getInstance().handler = uiHandler;
		initFavoritesSortPopup();
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_community;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The message bar is shown only to logged-in users. The dot is refreshed on every resume,
		// so notifications read on other screens are reflected when returning.
		if (UserApi.getCachedUserSession(getActivity()) == null) {
			messageNotificationBar.setVisibility(View.GONE);
		} else {
			messageNotificationBar.setVisibility(View.VISIBLE);
			if(NotificationManager.getInstance().hasUnreadNotification(this)) {
				actionMessageDot.setVisibility(View.VISIBLE);
			} else {
				actionMessageDot.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		// Back is consumed on ACTION_DOWN only. In group mode (group tab hidden) it finishes this
		// screen; in community mode it calls goHome instead. Other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (groupTab.getVisibility() == View.GONE) {
				finish();
			} else {
				goHome();
			}
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For login (request 0) with a session and an activity that is not finishing, tab 0 is
		// shown and control falls through to the resultCode switch; otherwise the method returns
		// without checking resultCode.
		switch (requestCode) {
		case 0: {
			if (UserApi.getCachedUserSession(getActivity()) != null && !isFinishing()) {
				showFragment(0);
				break;
			}
			return;
		}
		default:
			break;
		}
		switch (resultCode) {
		case 1002: {
			// 1002 clears any pending recreation and redisplays the current tab.
			allFragmentMode = 0;
			showFragment(currentTab);
			break;
		}
        case 1003: {
            // A new groupKey changes the title. Both list fragments are removed and nulled so that
            // showFragment(0) builds a fresh ALL fragment whose arguments, from prepareBundle,
            // carry the new key; HOT is rebuilt the next time its tab is tapped.
            if (groupBy.equals("group")) {
                groupKey = data.getStringExtra("groupKey");
                setActionTile(CommunityHandler.getInstance().resolveGroupTitle(groupMap, groupKey));
                allTab.setChecked(true);
                hotTab.setChecked(false);
                FragmentTransaction removeTx = fragmentManager.beginTransaction();
                if (allFragment != null) {
                    removeTx.remove(allFragment);
                }
                if (hotFragment != null) {
                    removeTx.remove(hotFragment);
                }
                removeTx.commit();
                allFragment = null;
                hotFragment = null;
                showFragment(0);
            } else {
                allTab.setChecked(true);
                hotTab.setChecked(false);
                groupTab.setChecked(false);
                // Flags the ALL fragment for recreation, so showFragment removes the existing one
                // and adds a new instance.
                allFragmentMode = 1;
                showFragment(0);
            }
            break;
        }
		default:
			break;
		}
	}

	public static CommunityActivity getInstance() {
		if (instance == null) {
			instance = new CommunityActivity();
		}
		return instance;
	}


	@Override
	public void onClick(View v) {
		// Radio tab ids and the two sort rows in the popup both route here, since every one of
		// them registers this activity as listener.
		switch (v.getId()) {
            case R.id.show_categories_sort: {
                if (sortPopup.isShowing()) {
                    sortPopup.dismiss();
                } else {
                    // The x offset pushes the popup to the right edge. For example, a 1080-pixel
                    // screen and a 300-pixel popup give an offset of 780.
                    sortPopup.showAsDropDown(categoriesSortLayout, screenWidth - sortPopup.getWidth(), 0);
                }
                break;
            }
            case R.id.communityTopMenuALL: {
                // The sort control belongs to the ALL list in community mode only; HOT and GROUP
                // hide it.
                if (groupBy.equals("community")) {
                    categoriesSortLayout.setVisibility(View.VISIBLE);
                }
                showFragment(0);
                break;
            }
            case R.id.communityTopMenuHOT: {
                showFragment(1);
                categoriesSortLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.communityTopMenuGROUP: {
                categoriesSortLayout.setVisibility(View.GONE);
                showFragment(2);
                break;
            }
            case R.id.favorites_sort_atoz: {
                sortPopup.dismiss();
                // Sort codes are "R" for replied and "N" for newest. Tapping the sort that is
                // already marked only closes the popup.
                if (!sortAtozArrow.isShown()) {
                    sortAtozArrow.setVisibility(View.VISIBLE);
                    sortAddedArrow.setVisibility(View.INVISIBLE);
                    allFragment.SetAllSort("R");
                }
                break;
            }
            case R.id.favorites_sort_added: {
                sortPopup.dismiss();
                if (!sortAddedArrow.isShown()) {
                    sortAtozArrow.setVisibility(View.INVISIBLE);
                    sortAddedArrow.setVisibility(View.VISIBLE);
                    allFragment.SetAllSort("N");
                }
                break;
            }
            default:
                break;

		}

	}

	@SuppressLint("InflateParams")
    private void initFavoritesSortPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popupwindow_favorites_sort, null);

        sortPopup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable plus a background and outside-touchable lets a tap outside the popup dismiss
        // it.
        sortPopup.setFocusable(true);

        sortAtozText = (TextView) view.findViewById(R.id.favorites_sort_atoz);
        sortAddedText = (TextView) view.findViewById(R.id.favorites_sort_added);
        LinearLayout update=(LinearLayout)view.findViewById(R.id.sort_update);
        LinearLayout view_n=(LinearLayout)view.findViewById(R.id.sort_view);
        sortAtozText.setText(R.string.sort_replied);
        sortAddedText.setText(R.string.sort_newest);
        update.setVisibility(View.GONE);
        view_n.setVisibility(View.GONE);

        sortAtozArrow = (ImageView) view.findViewById(R.id.favorites_sort_arrow_1);
        sortAddedArrow = (ImageView) view.findViewById(R.id.favorites_sort_arrow_2);

        String playlistSort = (String) SharedPrefs.getDefaultPreference(this,
                PrefKeys.KEY_COMMUNITY_ALL_SORT, "R");
        if ("R".equals(playlistSort)) {
            sortAtozArrow.setVisibility(View.VISIBLE);
            sortAddedArrow.setVisibility(View.INVISIBLE);
        } else {
            sortAtozArrow.setVisibility(View.INVISIBLE);
            sortAddedArrow.setVisibility(View.VISIBLE);
        }

        sortAtozText.setOnClickListener(this);
        sortAddedText.setOnClickListener(this);

        sortPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        sortPopup.setOutsideTouchable(true);
    }

    /**
     * Arguments shared by the ALL and HOT fragments; groupKey is added only in group mode.
     */
    private Bundle prepareBundle(String lang) {
	    final Bundle args = new Bundle();
        args.putString("language", lang);
        args.putString("communityGroupBy", groupBy);
        if (groupBy.equals("group")) {
            args.putString("groupKey", groupKey);
        }
        return args;
    }

	/**
	 * Everything happens in one transaction: all existing fragments are hidden, then the chosen
	 * one is added or shown. Tags ALL, HOT and GROUP match the lookups in onCreate.
	 */
	public void showFragment(int index) {
		currentTab = index;

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);

		String currentLanguage = DeviceInfo.getLanguage(this);

		switch (index) {
		case 0:
			// A new ALL fragment is made when none exists or a recreation is pending. The old one
			// is removed in its own committed transaction before the new one is added by the outer
			// transaction.
			if (allFragment == null || allFragmentMode != 0) {
				if (allFragmentMode == 1 && allFragment != null) {
					FragmentTransaction tx = fragmentManager.beginTransaction();
					tx.remove(allFragment);
					tx.commit();
					allFragmentMode = 0;
				}
				Bundle ALL_args = prepareBundle(currentLanguage);
				allFragment = new CommunityALLFragment();
				allFragment.setArguments(ALL_args);
				transaction.add(R.id.communityContent, allFragment, "ALL");
			} else {
				transaction.show(allFragment);
			}
			break;
		case 1:
			if (hotFragment == null) {
				Bundle HOT_args = prepareBundle(currentLanguage);
				hotFragment = new CommunityHOTFragment();
				hotFragment.setArguments(HOT_args);
				transaction.add(R.id.communityContent, hotFragment, "HOT");
			} else {
				transaction.show(hotFragment);
			}
			break;
		case 2:
			if (groupFragment == null) {
				groupFragment = new CommunityGroupFragment();
				// The group list receives only the language, not groupBy or groupKey.
				Bundle GROUP_args = new Bundle();
				GROUP_args.putString("language", currentLanguage);
				groupFragment.setArguments(GROUP_args);
				transaction.add(R.id.communityContent, groupFragment, "GROUP");

			} else {
				transaction.show(groupFragment);
			}
			break;
		// For any other index every fragment stays hidden and nothing is shown.
		default:
			break;
		}
		transaction.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key to reopen the same tab.
		outState.putInt(ExtraKeys.EXTRA_INDEX, currentTab);
	}

	@Override
	public void onDestroy(){
		// Cleared so NotificationManager stops posting to this destroyed screen's views.
		NotificationManager.getInstance().handler = null;
		super.onDestroy();
	}

	/**
	 * Fragments never created are null and are skipped.
	 */
	public void hideFragments(FragmentTransaction transaction) {
		if (allFragment != null) {
			transaction.hide(allFragment);
		}
		if (hotFragment != null) {
			transaction.hide(hotFragment);
		}
		if (groupFragment != null) {
			transaction.hide(groupFragment);
		}
	}

}
