/*
 * Shows the user's favorites in tabbed fragments, with a popup that switches list/grid display and
 * sort order and a notice bar that retries a failed sync. onCreate reads the stored view mode and
 * sort choice, wires views, tabs and the action bar, builds the popup, then starts a server sync
 * whose result is merged locally before the visible fragment is refreshed. Tab changes replace the
 * fragment held in currentFragment, which the popup's view and sort actions then call into. The
 * popup must be built before showState runs, because showState writes to a text view the popup
 * inflates.
 */
package com.evrivex.manga.intlnew.business.module.favorites.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.favorites.manager.impl.FavoritesManagerImpl;
import com.evrivex.manga.intlnew.business.module.favorites.fragment.FavoritesCommunityFrament;
import com.evrivex.manga.intlnew.business.module.favorites.fragment.FavoritesFictionFrament;
import com.evrivex.manga.intlnew.business.module.favorites.fragment.FavoritesFragment;
import com.evrivex.manga.intlnew.business.module.favorites.fragment.FavoritesMangaFrament;
import com.evrivex.manga.intlnew.business.module.favorites.fragment.FavoritesOriginalFrament;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.FavoritesSync;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

public class FavoritesActivity extends BaseActivity {

	private FragmentManager fragmentManager;
	private RadioGroup tabGroup;
	/**
	 * Fragment shown in the favorites content area; replaced by the tab listener on each tab
	 * change and used by the sync callbacks, changeView and sort.
	 */
	private FavoritesFragment currentFragment;
	private RadioButton favoritesMangaRadio;
	private RadioButton favoritesCommunityRadio;
	/**
	 * Notice bar made visible when a sync request fails; tapping it hides it and retries the sync.
	 */
	private LinearLayout noticeLayout;
	
	private PopupWindow sortPopup;
	private TextView sortViewText;
	/**
	 * True when the list display is active; read from preferences in onCreate and flipped and
	 * saved again by changeView.
	 */
	public boolean isListMode;
	private TextView sortAtozText;
	private TextView sortAddedText;
	private TextView sortUpdateText;
	/**
	 * Only one of these three arrows is visible at a time; the visible one marks the active sort
	 * and lets a repeated tap on the same option return early.
	 */
	private ImageView sortAtozArrow;
	private ImageView sortAddedArrow;
	private ImageView sortUpdateArrow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Defaults to false (non-list display) when nothing has been stored yet.
		this.isListMode = (Boolean) SharedPrefs.getDefaultPreference(this, PrefKeys.KEY_LIST_VIEW, false);
		this.initParams();
		this.initRadioGroup();
		this.prepareActionBar();
		// The sort choice is stored as a string resource id and matched against those ids when the
		// popup is built.
		int sortOption = (Integer) SharedPrefs.getDefaultPreference(this, PrefKeys.KEY_FAVORITES_SORT, R.string.favorites_sort_atoz);
		this.initFavoritesSortPopup(sortOption);
		// Must follow initFavoritesSortPopup, since sortViewText is only assigned there.
		showState(isListMode);
		// The server result is merged locally and the current fragment is refreshed only if the
		// merge reports a change; on failure the notice bar appears so the user can retry.
		FavoritesSync.syncFavorites(getActivity(), new DataCallback() {
			
			@Override
			public void notifyData(Object data) {
				handleUserData((UserJsonTO) data);
			}

			@Override
			public void onRequestFailed(Exception e) {
				// Exceptions here are swallowed, so a failed UI update never escapes the callback.
				try{
					noticeLayout.setVisibility(View.VISIBLE);
				}catch(Exception e2){
					
				}
			}

			public void handleUserData(UserJsonTO user) {
				FavoritesManagerImpl favoritesManagerImpl = new FavoritesManagerImpl(getActivity());
				favoritesManagerImpl.syncWithCallback(user, new FavoritesManagerImpl.SyncCallback() {
					@Override
					public void onChanged() {
						try{
							// currentFragment may not be usable when the callback arrives; any
							// exception is caught and dropped.
							currentFragment.refresh();
						}catch(Exception e){
							
						}
					}
				}, false);
			}
		});
	}

	/**
	 * The text offers the mode the user can switch to: state1 when grid is active, state2 when
	 * list is active.
	 */
	private void showState(boolean isListMode2) {
		if(!isListMode2){
			sortViewText.setText(R.string.favorites_sort_change_state1);
		}else{
			sortViewText.setText(R.string.favorites_sort_change_state2);
		}
	}

	private void initParams() {
		this.tabGroup = (RadioGroup) this.findViewById(R.id.favoritesMainTabGroup);
		this.fragmentManager = this.getSupportFragmentManager();
		this.favoritesMangaRadio = (RadioButton) this.findViewById(R.id.favoritesManga);
		this.favoritesCommunityRadio = (RadioButton) this.findViewById(R.id.favoritesCommunity);
		noticeLayout = (LinearLayout) findViewById(R.id.ll_favorites_notice);
		noticeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					noticeLayout.setVisibility(View.GONE);
				}catch(Exception e){
					
				}
				// Same sync as in onCreate, except that errors raised by the refresh are logged
				// rather than dropped.
				FavoritesSync.syncFavorites(getActivity(), new DataCallback() {
					
					@Override
					public void notifyData(Object data) {
						handleUserData((UserJsonTO) data);
					}

					@Override
					public void onRequestFailed(Exception e) {
						try{
							noticeLayout.setVisibility(View.VISIBLE);
						}catch(Exception e2){
							
						}
					}

					public void handleUserData(UserJsonTO user) {
						FavoritesManagerImpl favoritesManagerImpl = new FavoritesManagerImpl(getActivity());
						favoritesManagerImpl.syncWithCallback(user, new FavoritesManagerImpl.SyncCallback() {
							@Override
							public void onChanged() {
								try{
									currentFragment.refresh();
								}catch(Exception e){
									Logger.error(e.getMessage(), e);
								}
							}
						}, false);
					}
				});
			}
		});
		// With manga hidden, the manga and community radios disappear and only the remaining tabs
		// can be chosen.
		if(!this.getIsNeedOpenManga()){
			this.favoritesMangaRadio.setVisibility(View.GONE);
			this.favoritesCommunityRadio.setVisibility(View.GONE);
		}
	}

	private void initRadioGroup() {
		// The listener is registered before performClick below, so that click already creates and
		// shows the first fragment.
		this.tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				currentFragment = getInstanceByIndex(checkedId);
				fragmentManager.beginTransaction().replace(R.id.favoritesContent, currentFragment).commit();
			}
		});
		// Child 2 is selected when manga is hidden, otherwise child 0; removeTagWithoutId then
		// clears the tags of the other children.
		if(!this.getIsNeedOpenManga()){
			this.tabGroup.getChildAt(2).performClick();
			this.removeTagWithoutId(2);
		} else {
			this.tabGroup.getChildAt(0).performClick();
			this.removeTagWithoutId(0);
		}
	}

	/**
	 * Creates the fragment for the checked tab and updates the tab tags.
	 */
	private FavoritesFragment getInstanceByIndex(int index) {
		FavoritesFragment result;
		// index is the checked radio's view id, not a position; each case marks its child with a
		// true tag and sets a search result index from that child's position.
		switch (index) {
		case R.id.favoritesManga:
			result = new FavoritesMangaFrament();
			tabGroup.getChildAt(0).setTag(true);
			removeTagWithoutId(0);
			this.setSearchResultIndex(0);
			favoritesSortLayout.setVisibility(View.VISIBLE);	
			break;
		case R.id.favoritesCommunity:
			result = new FavoritesCommunityFrament();
			tabGroup.getChildAt(2).setTag(true);
			removeTagWithoutId(2);
			this.setSearchResultIndex(2);
			// The sort control is hidden for the community tab only; the manga tab and the
			// fallback show it.
			favoritesSortLayout.setVisibility(View.GONE);
			break;
		// An unknown id falls back to the manga tab.
		default:
			result = new FavoritesMangaFrament();
			tabGroup.getChildAt(0).setTag(true);
			removeTagWithoutId(0);
			this.setSearchResultIndex(0);
			favoritesSortLayout.setVisibility(View.VISIBLE);
			break;
		}
		return result;
	}

	/**
	 * Sets the tag false on children 0 to 2 except tagId, so the group must have at least three
	 * children; for example tagId 2 clears children 0 and 1.
	 */
	public void removeTagWithoutId(int tagId){
		for(int i = 0; i<=2; i++){
			if (i != tagId) {
				tabGroup.getChildAt(i).setTag(false);
			}
		}
	}
	
	private void prepareActionBar() {
		String mTitle = getResources().getString(R.string.favoritesWioutSpace);
		// The isUserHome extra picks the action bar icons; only when it is absent or false is the
		// drawer unlocked and the favorites drawer item selected.
		if(getIntent().getBooleanExtra("isUserHome", false)){
			this.setupActionBarRightIcon(true, false, false);
		}else{
			this.setupActionBarRightIcon(false, false, true);			
			setDrawerLockModeUnlocked();
			this.setDrawerItemSelected(R.id.popUpMenuMyCollectionFavorites);
		}		
		this.setActionTile(mTitle);
		// sortClickListener is a field initialised with the instance, so it already exists when
		// this runs from onCreate.
		favoritesSortLayout.setOnClickListener(this.sortClickListener);
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_favorites;
	}
	
	@SuppressLint("InflateParams")
    private void initFavoritesSortPopup(int sortOption) {
		int atozVisibility;
		int addedVisibility;
		int updateVisibility;
        // inflate layout
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popupwindow_favorites_sort, null);
        sortPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key events, so back dismisses it before the activity sees
        // them.
        sortPopup.setFocusable(true);
        sortViewText = (TextView) popupView.findViewById(R.id.favorites_sort_view);
        sortAtozText = (TextView) popupView.findViewById(R.id.favorites_sort_atoz);
        sortAddedText = (TextView) popupView.findViewById(R.id.favorites_sort_added);
        sortUpdateText = (TextView) popupView.findViewById(R.id.favorites_sort_update);
        
        sortAtozArrow = (ImageView) popupView.findViewById(R.id.favorites_sort_arrow_1);
        sortAddedArrow = (ImageView) popupView.findViewById(R.id.favorites_sort_arrow_2);
        sortUpdateArrow = (ImageView) popupView.findViewById(R.id.favorites_sort_arrow_3);
        
        // Exactly one arrow ends up visible; a stored id that matches no option is treated as A to
        // Z.
        if (sortOption == R.string.favorites_sort_atoz) {
			atozVisibility = View.VISIBLE;
			addedVisibility = View.INVISIBLE;
			updateVisibility = View.INVISIBLE;
		} else if (sortOption == R.string.favorites_sort_added) {
			atozVisibility = View.INVISIBLE;
			addedVisibility = View.VISIBLE;
			updateVisibility = View.INVISIBLE;
		} else if (sortOption == R.string.favorites_sort_update) {
			atozVisibility = View.INVISIBLE;
			addedVisibility = View.INVISIBLE;
			updateVisibility = View.VISIBLE;
		} else {
			atozVisibility = View.VISIBLE;
			addedVisibility = View.INVISIBLE;
			updateVisibility = View.INVISIBLE;
		}
        
		sortAtozArrow.setVisibility(atozVisibility);
		sortAddedArrow.setVisibility(addedVisibility);
		sortUpdateArrow.setVisibility(updateVisibility);
        
        sortViewText.setOnClickListener(sortClickListener);
        sortAtozText.setOnClickListener(sortClickListener);
        sortAddedText.setOnClickListener(sortClickListener);
        sortUpdateText.setOnClickListener(sortClickListener);
        // A background drawable is set so that PopupWindow applies setOutsideTouchable and closes
        // the popup when the user touches outside it.
        sortPopup.setBackgroundDrawable(this.getResources().getDrawable(R.color.transparent));
        sortPopup.setOutsideTouchable(true);
    }
	
	/**
	 * Passes the mode in force before the switch to the fragment, then stores the inverted value;
	 * for example, false goes to the fragment and true is saved as the new list mode.
	 */
	private void changeView(boolean isListMode) {
		if (currentFragment instanceof FavoritesOriginalFrament) {
			((FavoritesOriginalFrament)currentFragment).changeView(isListMode);
		} else if (currentFragment instanceof FavoritesFictionFrament) {
			((FavoritesFictionFrament)currentFragment).changeView(isListMode);
		} else if (currentFragment instanceof FavoritesMangaFrament) {
			((FavoritesMangaFrament)currentFragment).changeView(isListMode);
		}
		// The parameter shadows the field; the field gets the inverse of the value passed in.
		this.isListMode = !isListMode;
		SharedPrefs.putDefaultPreference(this, PrefKeys.KEY_LIST_VIEW, this.isListMode);
	}

	/**
	 * Reloads the current fragment's list with the chosen sort order.
	 */
	private void sort() {
		// Only the original, fiction and manga fragment types are reloaded; any other fragment is
		// left as it is.
		if (currentFragment instanceof FavoritesOriginalFrament) {
			((FavoritesOriginalFrament)currentFragment).initList();
		} else if (currentFragment instanceof FavoritesFictionFrament) {
			((FavoritesFictionFrament)currentFragment).initList();
		} else if (currentFragment instanceof FavoritesMangaFrament) {
			((FavoritesMangaFrament)currentFragment).initList();
		}
	}
	
	/**
	 * Shared by the sort control in the action bar and by the four popup entries, with the clicked
	 * view's id deciding the action.
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.show_favorites_sort:
				if (sortPopup.isShowing()) {
					sortPopup.dismiss();
				} else {
					// Acts as a toggle: a second tap on the sort control closes an open popup.
					sortPopup.showAsDropDown(favoritesSortLayout, screenWidth - sortPopup.getWidth(), 0);
				}
				break;
			case R.id.favorites_sort_view:
				sortPopup.dismiss();
				// The text is updated for the new mode before changeView flips isListMode, so both
				// read the same old value.
				showState(!isListMode);
				changeView(isListMode);
				break;
			case R.id.favorites_sort_atoz:
				sortPopup.dismiss();
				// The popup is already dismissed; choosing the active sort again changes nothing
				// and skips the reload.
				if(sortAtozArrow.isShown()) return;
				sortAtozArrow.setVisibility(View.VISIBLE);
				sortAddedArrow.setVisibility(View.INVISIBLE);
				sortUpdateArrow.setVisibility(View.INVISIBLE);
				// The preference is saved before sort() runs, so the stored choice is already
				// updated when the fragment reloads its list.
				SharedPrefs.putDefaultPreference(FavoritesActivity.this, PrefKeys.KEY_FAVORITES_SORT, R.string.favorites_sort_atoz);
				sort();
				break;
			case R.id.favorites_sort_added:
				sortPopup.dismiss();
				if(sortAddedArrow.isShown()) return;
				sortAtozArrow.setVisibility(View.INVISIBLE);
				sortAddedArrow.setVisibility(View.VISIBLE);
				sortUpdateArrow.setVisibility(View.INVISIBLE);
				SharedPrefs.putDefaultPreference(FavoritesActivity.this, PrefKeys.KEY_FAVORITES_SORT, R.string.favorites_sort_added);
				sort();
				break;
			case R.id.favorites_sort_update:
				sortPopup.dismiss();
				if(sortUpdateArrow.isShown()) return;
				sortAtozArrow.setVisibility(View.INVISIBLE);
				sortAddedArrow.setVisibility(View.INVISIBLE);
				sortUpdateArrow.setVisibility(View.VISIBLE);
				SharedPrefs.putDefaultPreference(FavoritesActivity.this, PrefKeys.KEY_FAVORITES_SORT, R.string.favorites_sort_update);
				sort();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the screen was not opened with isUserHome, back goes to the home screen rather than
		// finishing; every other key and the user-home case go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && (!getIntent().getBooleanExtra("isUserHome", false))){
			goHome();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

}
