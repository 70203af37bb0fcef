/*
 * Shows a gift screen with a tab bar, built as a radio group, that swaps a redeem fragment and a
 * code fragment into the gameGiftContent container. Each check change builds a new fragment and
 * replaces the container's content. A boolean tag on each tab child marks the current tab as true
 * and the other tabs as false. The starting tab is read from the EXTRA_INDEX intent extra and
 * defaults to 0.
 */
package com.evrivex.manga.intlnew.business.module.gamegift.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.gamegift.fragment.GameGiftCodeFragment;
import com.evrivex.manga.intlnew.business.module.gamegift.fragment.GameGiftRedeemFragment;

public class GameGiftActivity extends BaseActivity {
    private Bundle extras;
    private RadioGroup tabGroup;
    private RadioButton redeemButton, codeButton;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        initRadioGroup();
        prepareActionBar();
    }

    private void prepareActionBar() {
        this.setupActionBarRightIcon(true, false, false);
    }

    private void initParams() {
        this.tabGroup = (RadioGroup) this.findViewById(R.id.gamegiftMainTabGroup);
        this.redeemButton = (RadioButton) this.findViewById(R.id.gamegiftTopMenuRedeem);
        this.codeButton = (RadioButton) this.findViewById(R.id.gamegiftTopMenuCode);
        this.fragmentManager = getSupportFragmentManager();
        this.extras = this.getIntent().getExtras();
        // Loads the font from the app assets and applies it to both tab buttons.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/arial_narrow.ttf");
        this.redeemButton.setTypeface(tf);
        this.codeButton.setTypeface(tf);
    }

    private void initRadioGroup() {
        // The listener is registered before the initial performClick, so that first click already
        // loads a fragment.
        this.tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Fragment fragment = getInstanceByIndex(checkedId);
                fragmentManager.beginTransaction().replace(R.id.gameGiftContent, fragment)
                        .commit();
            }
        });
        int index = 0;
        if (this.extras != null) {
            index = this.extras.getInt(ExtraKeys.EXTRA_INDEX, 0);
            // The extra is used directly as a child position in the group, and clicking that
            // button fires the listener above.
            this.tabGroup.getChildAt(index).performClick();
        } else {
            this.tabGroup.getChildAt(0).performClick();
        }
        removeTagWithoutId(0);
    }

    /**
     * Sets the tag to false on children 0 through 2, skipping the one at index. For example, index
     * 1 clears children 0 and 2. This needs the group to hold at least three children.
     */
    public void removeTagWithoutId(int index) {
        for (int i = 0; i <= 2; i++) {
            if (i != index) {
                this.tabGroup.getChildAt(i).setTag(false);
            }
        }
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_gamegift;
    }

    /**
     * Maps the checked button id to a new fragment and marks its tab, and any unknown id falls
     * back to the redeem tab at position 0.
     */
    private Fragment getInstanceByIndex(int checkedId) {
        BaseFragment instance;
        switch (checkedId) {
            case R.id.gamegiftTopMenuRedeem:
                instance = new GameGiftRedeemFragment();
                this.tabGroup.getChildAt(0).setTag(true);
                removeTagWithoutId(0);
                break;
            case R.id.gamegiftTopMenuCode:
                instance = new GameGiftCodeFragment();
                this.tabGroup.getChildAt(1).setTag(true);
                removeTagWithoutId(1);
                break;
            default:
                instance = new GameGiftRedeemFragment();
                this.tabGroup.getChildAt(0).setTag(true);
                removeTagWithoutId(0);
        }
        return instance;
    }

}
