/*
 * Shows the current user's gender, age, location and bio, and opens an edit dialog for each row
 * when it is tapped. The values come from UserApi.getCurrentUser at creation. Each dialog reports
 * back through one of the listener fields, which updates the matching TextView; the age listener
 * also keeps the birthday. A tap is ignored when there is no network, or within 1000 ms of the
 * last dialog opened by any of the four rows. After recreation, onCreate gives the listeners back
 * to any restored gender or age dialogs.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.DateFormatter;
import com.evrivex.manga.intlnew.business.common.dialog.ChangeAccountAgeAlertDialog;
import com.evrivex.manga.intlnew.business.common.dialog.ChangeAccountAlertDialog;
import com.evrivex.manga.intlnew.business.common.dialog.ChangeAccountGenderAlertDialog;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

public class ProfileDetailActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout genderLayout,ageLayout,bioLayout,locationLayout;
    private TextView genderView,ageView,bioView,locationView;
    private ChangeAccountAlertDialog bioDialog;
    private ChangeAccountAlertDialog locationDialog;
    private UserInfoEntity userInfo;
    private ChangeAccountGenderAlertDialog genderDialog;
    private ChangeAccountAgeAlertDialog ageDialog;
    /**
     * Raw birthday string; it seeds the age dialog and is replaced by ageSelectedListener. The age
     * shown on screen is derived from it.
     */
    private String birthday = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        prepareActionBar();
        // A gender or age dialog restored by the system has lost the listener given to init, so
        // confirming it would save nothing; it is attached again here.
        if (savedInstanceState != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ChangeAccountGenderAlertDialog) {
                    genderDialog = (ChangeAccountGenderAlertDialog) fragment;
                    genderDialog.setListener(genderChangeListener);
                } else if (fragment instanceof ChangeAccountAgeAlertDialog) {
                    ageDialog = (ChangeAccountAgeAlertDialog) fragment;
                    ageDialog.setListener(ageSelectedListener);
                }
            }
        }
    }

    private void initParams() {
        genderView = (TextView) findViewById(R.id.tv_profile_detail_gender_show);
        ageView = (TextView) findViewById(R.id.tv_profile_detail_age_show);
        locationView = (TextView) findViewById(R.id.tv_profile_detail_location_show);
        bioView = (TextView) findViewById(R.id.tv_profile_detail_bio_show);
        genderLayout = (LinearLayout) findViewById(R.id.ll_profile_detail_gender);
        ageLayout = (LinearLayout) findViewById(R.id.ll_profile_detail_age);
        locationLayout = (LinearLayout) findViewById(R.id.ll_profile_detail_location);
        bioLayout = (LinearLayout) findViewById(R.id.ll_profile_detail_bio);
        // When there is no current user, the views keep their layout text, but the rows can still
        // be tapped.
        userInfo = UserApi.getCurrentUser(this);
        if (userInfo != null) {
            birthday = userInfo.getAge();
            setTextShow(genderView, userInfo.getGender());
            int userAge = DateFormatter.calculateAge(birthday);
            // calculateAge returns -1 for a birthday it cannot use, and the age text is then left
            // unchanged.
            if (userAge != -1) {
                setTextShow(ageView, userAge + "");
            }
            // Location and bio go through EmojiManager to become spannable text, and are set even
            // when empty, unlike gender and age.
            SpannableString userLocation = EmojiManager.getInstance().toSpannable(getActivity(), userInfo.getLocation());
            locationView.setText(userLocation);
            SpannableString introduction = EmojiManager.getInstance().toSpannable(getActivity(), userInfo.getIntroduction());
            bioView.setText(introduction);
        }

        genderLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        bioLayout.setOnClickListener(this);
    }


    /**
     * Empty or null text is ignored, so the earlier text stays visible.
     */
    private void setTextShow(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
    }

    private void prepareActionBar() {
        String title = getResources().getString(R.string.profile_detail);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_profile_detail;
    }

    private ChangeAccountAgeAlertDialog.OnAgeSelectedListener ageSelectedListener = new ChangeAccountAgeAlertDialog.OnAgeSelectedListener() {
        @Override
        public void onAgeSelected(String newBirthday) {
            // Unlike initParams, there is no -1 check here. The new birthday is stored so the next
            // age dialog opens with it.
            int userAge = DateFormatter.calculateAge(newBirthday);
            setTextShow(ageView, userAge + "");
            birthday = newBirthday;
        }
    };

    private ChangeAccountGenderAlertDialog.GenderChangeListener genderChangeListener = new ChangeAccountGenderAlertDialog.GenderChangeListener() {
        @Override
        public void onGenderChanged(String gender) {
            setTextShow(genderView, gender);
        }
    };

    // dialog type 1005 edits the bio, 1006 the location
    private ChangeAccountAlertDialog.ResultListener valueChangeListener = new ChangeAccountAlertDialog.ResultListener() {
        @Override
        public void onResult(int type, String newValue) {
            // The spannable is built before the switch; any type other than the two handled is
            // ignored.
            SpannableString content = EmojiManager.getInstance().toSpannable(getActivity(), newValue);
            switch (type) {
                case 1005:
                    bioView.setText(content);
                    break;
                case 1006:
                    locationView.setText(content);
                    break;
            }
        }
    };

    /**
     * Shared by all four rows. If the gender dialog opens at t=5000, an age tap at 5800 (800 ms
     * later) is ignored, while one at 6001 opens.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_profile_detail_gender:
                if (NetworkChecker.isNetworkAvailable(this)) {
                    long t = System.currentTimeMillis();
                    if (t - lastClickTime > 1000L) {
                        genderDialog = new ChangeAccountGenderAlertDialog();
                        // The gender dialog is seeded with the gender currently shown, not a
                        // stored value.
                        genderDialog.init(this, genderView.getText().toString(), genderChangeListener);
                        genderDialog.show(getSupportFragmentManager(),"");
                        // The time is recorded only when a dialog is actually shown, so taps made
                        // without network do not restart the 1000 ms window.
                        lastClickTime = System.currentTimeMillis();
                    }
                }

                break;
            case R.id.ll_profile_detail_age:
                if (NetworkChecker.isNetworkAvailable(this)) {
                    long t = System.currentTimeMillis();
                    if (t - lastClickTime > 1000L) {
                        ageDialog = new ChangeAccountAgeAlertDialog();
                        // The age dialog is seeded with the stored birthday rather than the age
                        // text on screen.
                        ageDialog.init(this, birthday, ageSelectedListener);
                        ageDialog.show(getSupportFragmentManager(), "");
                        lastClickTime = System.currentTimeMillis();
                    }
                }
                break;
            case R.id.ll_profile_detail_location:
                if (NetworkChecker.isNetworkAvailable(this)) {
                    long t = System.currentTimeMillis();
                    if (t - lastClickTime > 1000L) {
                        // The location and bio dialogs come from getInstant, which receives the
                        // current text and the shared valueChangeListener.
                        locationDialog = ChangeAccountAlertDialog.getInstant(getString(R.string.location),
                                1006, locationView.getText().toString(), valueChangeListener);
                        locationDialog.show(getSupportFragmentManager(), "");
                        lastClickTime = System.currentTimeMillis();
                    }
                }
                break;
            case R.id.ll_profile_detail_bio:
                if (NetworkChecker.isNetworkAvailable(this)) {
                    long t = System.currentTimeMillis();
                    if (t - lastClickTime > 1000L) {
                        bioDialog = ChangeAccountAlertDialog.getInstant(getString(R.string.introduction),
                                1005, bioView.getText().toString(), valueChangeListener);
                        bioDialog.show(getSupportFragmentManager(), "");
                        lastClickTime = System.currentTimeMillis();
                    }
                }
                break;
        }
    }
}
