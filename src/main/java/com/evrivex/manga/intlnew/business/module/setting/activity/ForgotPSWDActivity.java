/*
 * Lets a user request a password-reset email and limits repeat requests with a countdown timer. A
 * send tap checks the address locally, waits half a second on a worker thread, then back on the UI
 * thread either flags the field with an error icon and toast or calls UserApi.forgetPassword
 * behind a loading dialog the user cannot cancel. A response with no messages starts the countdown
 * and shows the login button and prompt; otherwise the server's email message is toasted. Timer
 * ticks go through timerHandler, which updates the seconds label and restores the send button when
 * the timer reports status 0.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.countdowntimer.CountDownListener;
import com.evrivex.manga.intlnew.business.countdowntimer.CountDownTimerService;
import com.evrivex.manga.intlnew.business.input.ClearTouchListener;
import com.evrivex.manga.intlnew.business.input.SearchTextWatcher;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.InputValidator;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

/**
 * 忘记密码界面
 */
public class ForgotPSWDActivity extends BaseActivity implements View.OnClickListener {

    private Button sendButton;
    private TextView sendTimeText;
    private EditText emailEditText;
    private Button loginButton;
    private TextView promptText;
    private ProgressBar progressBar;
    private SearchTextWatcher emailTextWatcher;
    /** The latest watcher added by a send tap; each tap replaces the previous one. */
    private SearchTextWatcher emailRearmWatcher;
    /**
     * Holds the latest validation or server message; null or empty means the address passed the
     * local check.
     */
    private String promptMessage;

    /**
     * Supplies the remaining time and the status (only 0 and 1 are acted on) that drive the send
     * button and seconds label.
     */
    private CountDownTimerService countDownTimerService;

    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // remaining time in seconds
                    long timerUntilFinished = countDownTimerService.getCountingTime() / 1000L;
                    // Integer division truncates, so 4,500 ms left shows as "4".
                    sendTimeText.setText("" + timerUntilFinished);
                    int timerStatus = countDownTimerService.getTimerStatus();
                    // Status 0 goes through the same switch used at startup, which makes the
                    // button clickable again and hides the label.
                    if (timerStatus == 0) {
                        initServiceCountDownTimerStatus();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        prepareActionBar();
        // A new listener is passed on each creation, and the status is applied right away so the
        // button matches the timer before any tick arrives.
        countDownTimerService = CountDownTimerService.getInstance(new EmailCountDownListener());
        initServiceCountDownTimerStatus();
    }

    private void initParams() {
        emailEditText = (EditText) findViewById(R.id.et_forgot_pswd_email);
        progressBar = (ProgressBar) findViewById(R.id.pb_forgot_pswd_email);
        sendButton = (Button) findViewById(R.id.btn_forgot_pswd_send);
        sendTimeText = (TextView) findViewById(R.id.tv_forgot_pswd_send_time);
        loginButton = (Button) findViewById(R.id.btn_forgot_pswd_login);
        promptText = (TextView) findViewById(R.id.tv_forgot_pswd_prompt);

        emailTextWatcher = new SearchTextWatcher(this, emailEditText, progressBar);
        emailEditText.addTextChangedListener(emailTextWatcher);
        // promptMessage has not been assigned yet here, so this first listener receives null; each
        // send tap installs a new one with the fresh message.
        emailEditText.setOnTouchListener(new ClearTouchListener(this, emailEditText, promptMessage));

        sendButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    private void prepareActionBar() {
        String title = getResources().getString(R.string.forgot_pswd);
        setupActionBarRightIcon(true, false, false);
        setActionTile(title);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_forgot_pswd;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_forgot_pswd_send:
                // verifiedEmail sets promptMessage synchronously before starting its thread, so
                // the ClearTouchListener built two lines below already gets this tap's validation
                // result.
                verifiedEmail();
                emailTextWatcher.setHandled(false);
                emailEditText.setOnTouchListener(new ClearTouchListener(this, emailEditText, promptMessage));
                // Each tap replaces the watcher added by the previous tap; emailTextWatcher stays
                // attached.
                emailEditText.removeTextChangedListener(emailRearmWatcher);
                emailRearmWatcher = new SearchTextWatcher(this, emailEditText, progressBar);
                emailEditText.addTextChangedListener(emailRearmWatcher);
                break;
            case R.id.btn_forgot_pswd_login:
                // The login button only closes this screen and returns to the one below it.
                finish();
                break;
            default:
                break;
        }
    }

    private void verifiedEmail() {
        // Shows the spinner and removes any ok or error icon left from an earlier attempt.
        progressBar.setVisibility(View.VISIBLE);
        emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // An empty field gets the email_null message; otherwise the validator's result is used,
        // and the check at the end treats a null or empty result as valid.
        if (TextUtils.isEmpty(emailEditText.getText())) {
            promptMessage = getString(R.string.email_null);
        } else {
            promptMessage = InputValidator.validateEmail(this, emailEditText.getText().toString());
        }
        // The 500 ms sleep runs off the main thread so the spinner stays visible without blocking
        // input, and the result is applied through runOnUiThread because views must be changed on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(promptMessage)) {
                            progressBar.setVisibility(View.GONE);
                            emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_ok), null);
                            final LoadingDialog progressDialog = LoadingDialog.newInstance(getString(R.string.loading_sending));
                            progressDialog.show(getSupportFragmentManager(), "");
                            // Not cancelable, so the dialog stays until one of the callbacks
                            // dismisses it.
                            progressDialog.setCancelable(false);
                            // The address is read from the field again at request time, not taken
                            // from the earlier check.
                            UserApi.forgetPassword(getActivity(), emailEditText.getText().toString(), new DataCallback() {
                                @Override
                                public void notifyData(Object obj) {
                                    handleUserResponse((UserJsonTO) obj);
                                }

                                @Override
                                public void onRequestFailed(Exception ex) {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }

                                public void handleUserResponse(UserJsonTO to) {
                                    try {
                                        if (to != null) {
                                            Map<?, ?> messageMap = to.getMessageMap();
                                            // A null or empty message map counts as success: the
                                            // countdown starts and the button is refreshed at
                                            // once, so it is disabled before the first tick.
                                            if (messageMap == null || messageMap.isEmpty()) {
                                                countDownTimerService.startCountDown();
                                                initServiceCountDownTimerStatus();
                                                loginButton.setVisibility(View.VISIBLE);
                                                promptText.setVisibility(View.VISIBLE);
                                            } else {
                                                // The error text comes from the map's "email" entry
                                                // through DeviceInfo.getServerMessage; the cast
                                                // expects that entry to be a String.
                                                promptMessage = DeviceInfo.getServerMessage(getActivity(), (String) messageMap.get("email"));
                                                ToastUtils.showToast(getActivity(), promptMessage);
                                            }
                                        } else {
                                            ToastUtils.showToast(getActivity(), getString(R.string.server_unavailable));
                                        }
                                        // Runs after either outcome, including a null response; a
                                        // failed request only dismisses the dialog and shows no
                                        // toast.
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_prompt), null);
                            ToastUtils.showToast(ForgotPSWDActivity.this, promptMessage);
                            emailEditText.setTag("prompt");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Status 0 gives the orange, clickable button with the seconds hidden; status 1 gives the
     * greyed, unclickable button with the seconds shown; any other value leaves the views as they
     * are.
     */
    private void initServiceCountDownTimerStatus() {
        int timerStatus = countDownTimerService.getTimerStatus();
        switch (timerStatus) {
            case 0:
                sendButton.setBackgroundResource(R.drawable.button_shape_orange);
                sendButton.setClickable(true);
                sendTimeText.setVisibility(View.GONE);
                break;
            case 1:
                sendButton.setBackgroundResource(R.drawable.button_shape_enabled);
                sendButton.setClickable(false);
                sendTimeText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Each tick posts a message instead of touching views, so all label and button updates happen
     * in timerHandler.
     */
    private class EmailCountDownListener implements CountDownListener {
        @Override
        public void onTick() {
            timerHandler.sendEmptyMessage(1);
        }
    }
}
