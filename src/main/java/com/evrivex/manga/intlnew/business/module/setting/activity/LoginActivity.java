/*
 * Hosts the login, sign-up and Facebook-completion fragments in one container and handles Facebook
 * login. onCreate stores KEY_SYNC_LOGIN as 1, shows sign-up when the "TAG" extra is 1 and login
 * otherwise, then registers the Facebook callback. The login result reaches callbackManager2
 * through onActivityResult; success, or a cancel with a usable current token, shows a loading
 * dialog and runs FacebookProfileLoader. A registration result finishes with RESULT_OK, while
 * fetched user data opens the completion fragment or the device-limit dialog. A touch outside the
 * focused EditText hides the soft keyboard.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.business.module.setting.facebook.FacebookLoginSession;
import com.evrivex.manga.intlnew.business.module.setting.facebook.FacebookProfileLoader;
import com.evrivex.manga.intlnew.business.module.setting.facebook.FacebookUserData;
import com.evrivex.manga.intlnew.business.module.setting.fragment.FaceBookImproveFragment;
import com.evrivex.manga.intlnew.business.module.setting.fragment.LoginFragment;
import com.evrivex.manga.intlnew.business.module.setting.fragment.SignupFragment;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.ResultTO;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    private int loginTag = 0;
    /**
     * Created in setUpCallbacks, which onCreate calls last; onActivityResult depends on it being
     * set by then.
     */
    private CallbackManager callbackManager2;

    /**
     * Replaced on each Facebook success or qualifying cancel and dismissed by whichever loader
     * callback fires.
     */
    private LoadingDialog loadingDialog;
    /**
     * Keeps the device-limit dialog so its own confirm button can dismiss it.
     */
    public Dialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPrefs.putDefaultPreference(getActivity(), PrefKeys.KEY_SYNC_LOGIN, Integer.valueOf(1));
        loginTag = getIntent().getIntExtra("TAG", 0);
        if (loginTag == 1) {
            showSignUp();
        } else {
            showLogin();
        }
        setUpCallbacks();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The three action bar methods share the same icon setup and differ only in the title string.
     */
    public void prepareActionBarLogin() {
        String title = getResources().getString(R.string.login);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    public void prepareActionBarSignup() {
        String title = getResources().getString(R.string.signup);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    public void prepareActionBarFacebook() {
        String title = getResources().getString(R.string.signin_with_facebook);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_register;
    }

    /**
     * Each show method replaces the content of fl_register_container, so only one of the three
     * fragments is attached at a time.
     */
    public void showLogin() {
        LoginFragment loginFragment = new LoginFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_register_container, loginFragment).commit();
    }

    public void showSignUp() {
        SignupFragment signupFragment = new SignupFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_register_container, signupFragment).commit();
    }

    /**
     * The fetched Facebook data is handed to the fragment before the transaction is committed.
     */
    public void showFaceBookFragement(FacebookUserData fbLoginResultTo) {
        FaceBookImproveFragment fragment = new FaceBookImproveFragment();
        fragment.setFbLoginResultTO(fbLoginResultTo);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_register_container, fragment).commit();
    }

    /**
     * Sets the session's SSO_WITH_FALLBACK behavior on LoginManager; the outcome comes back
     * through onActivityResult to the callback registered in setUpCallbacks.
     */
    public void faceBookLogin() {
        FacebookLoginSession facebookLoginSession = new FacebookLoginSession(0, LoginBehavior.SSO_WITH_FALLBACK);
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.setLoginBehavior(facebookLoginSession.getLoginBehavior());
        loginManager.a(this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so the FacebookCallback registered on this manager can react
        // to it.
        callbackManager2.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both loader callbacks dismiss loadingDialog first, since it was shown non-cancelable before
     * this call.
     */
    private void processFaceBookLogin() {
        FacebookProfileLoader loader = new FacebookProfileLoader(this, new FacebookProfileLoader.ProfileCallback() {
            @Override
            public void onRegisterResult(ResultTO resultTO) {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Refreshes the user status, returns the ResultTO under "data" with type 130
                    // to the caller and closes this screen.
                    UserApi.refreshUserStatus(getActivity());
                    Intent mIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", resultTO);
                    mIntent.putExtra("type", 130);
                    mIntent.putExtras(bundle);
                    setResult(RESULT_OK, mIntent);
                    finish();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFbUserFetched(FacebookUserData fbLoginResultTo) {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Null data only closes the loading dialog and leaves the current fragment in
                    // place.
                    if (fbLoginResultTo != null) {
                        // Only the result "305" leads to the dialog; any other result opens the
                        // completion fragment.
                        if ("305".equals(fbLoginResultTo.getResult())) {
                            //登录后的设备已超过上限
                            showMoreThanLinkedDevicesDialog();
                        } else {
                            showFaceBookFragement(fbLoginResultTo);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        loader.loadFacebookProfile();
    }

    private void setUpCallbacks() {
        callbackManager2 = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager2, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Profile.b();
                AccessToken.a(loginResult.a());

                // An empty-message dialog that cannot be cancelled, covering the profile load
                // until a loader callback dismisses it.
                loadingDialog = LoadingDialog.newInstance("");
                loadingDialog.show(getSupportFragmentManager(), "");
                loadingDialog.setCancelable(false);
                processFaceBookLogin();
            }

            @Override
            public void onCancel() {
                Profile.b();
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // On cancel, the profile load still runs when a current access token exists and
                // passes this non-null, non-empty check; otherwise nothing happens.
                if (accessToken != null && accessToken.b() != null && !"".equals(accessToken.b())) {
                    loadingDialog = LoadingDialog.newInstance("");
                    loadingDialog.show(getSupportFragmentManager(), "");
                    loadingDialog.setCancelable(false);
                    processFaceBookLogin();
                }
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    /**
     * Builds the alert from alert_dialog with the no button hidden, so confirm is the only way to
     * close it.
     */
    public void showMoreThanLinkedDevicesDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog, null);
        TextView alertDialogTitle = (TextView) view.findViewById(R.id.alertDialogTitle);
        TextView alertDialogcontent = (TextView) view.findViewById(R.id.alertDialogcontent);
        TextView alertDialogNo = (TextView) view.findViewById(R.id.alertDialogNo);
        TextView alertDialogYes = (TextView) view.findViewById(R.id.alertDialogYes);
        alertDialogTitle.setText(getString(R.string.failed_to_login));
        alertDialogcontent.setText(getString(R.string.failed_to_login_content));
        alertDialogNo.setVisibility(View.GONE);
        alertDialogYes.setText(getString(R.string.dialogPositiveButton));
        alertDialogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != alertDialog)
                    alertDialog.dismiss();
            }
        });
        alertDialog = new Dialog(getActivity(), R.style.dialog);
        alertDialog.setContentView(view);
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
    }

    /**
     * On ACTION_DOWN, the keyboard is hidden when the focused view is an EditText and the touch
     * falls outside it, then the event goes through the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //获得当前得到焦点的View（即输入框）
            View view = getCurrentFocus();
            //如果点击位置不在输入框内，则隐藏软键盘
            if (isShouldHideInput(view, ev)) {
                //实例化输入法的服务
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    //隐藏输入法界面
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go straight to the window and then onTouchEvent, as Activity's own
        // dispatch does for events that are not ACTION_DOWN.
        return getWindow().superDispatchTouchEvent(ev) ? true : onTouchEvent(ev);
    }

    /**
     * 判断当前点击区域是否为输入框，如果是则不需要隐藏输入法
     *
     * @param v     当前处于焦点的View
     * @param event 触摸事件
     * @return 是否需要隐藏输入法
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // A null focus or a focused view that is not an EditText returns false, so the keyboard is
        // left as it is.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];

            //输入框的左上角的X、Y值
            int leftX = left;
            int topY = top;
            //输入框的右下角的X、Y值
            int rightX = left + v.getWidth();
            int bottomY = top + v.getHeight();
            //判断点击事件触摸点是否在输入框这个区域内
            if (event.getX() > leftX && event.getX() < rightX && event.getY() > topY && event.getY() < bottomY) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
