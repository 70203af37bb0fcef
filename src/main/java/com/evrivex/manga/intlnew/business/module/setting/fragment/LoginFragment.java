/*
 * A login screen that checks the email and password locally, then signs in through UserApi.login
 * and reports the outcome. A login click runs verifiedEmail and then verifiedPswd, which fill
 * emailError, pswdError, emailValid, pswdValid and firstError. Only when both fields pass does it
 * show a blocking dialog and send the request. The callback either merges the server's messages
 * into one toast or returns the result to the host activity and finishes it. Focus changes and the
 * emailWatch/pswdWatch pair keep the field icons, tags and listeners in step with the latest
 * errors.
 */
package com.evrivex.manga.intlnew.business.module.setting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.input.InputPrompt;
import com.evrivex.manga.intlnew.business.input.ClearTouchListener;
import com.evrivex.manga.intlnew.business.input.SearchTextWatcher;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.util.InputValidator;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.module.setting.activity.ForgotPSWDActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.ResultTO;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

/**
 * The host must be a LoginActivity, because onAttach and onActivityCreated both cast the activity
 * to it.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    private TextView signupText;
    private Button loginButton;
    private TextView forgotPswdText;
    private EditText emailInput;
    private EditText pswdInput;
    private ProgressBar emailProgress;
    private ProgressBar pswdProgress;

    /**
     * Added once in initParams and never removed; onFocusChange checks their handled flag on focus
     * loss to decide whether to validate.
     */
    private SearchTextWatcher emailWatcher;
    private SearchTextWatcher pswdWatcher;
    /** The latest watcher added by emailWatch and pswdWatch; each call replaces the previous one. */
    private SearchTextWatcher emailRearmWatcher;
    /**
     * The password twin of emailRearmWatcher, swapped out on each pswdWatch call in the same way.
     */
    private SearchTextWatcher pswdRearmWatcher;
    /**
     * An empty value means the last check passed. It is written by verifiedEmail/verifiedPswd or
     * by the server's field messages, and read by InputPrompt, ClearTouchListener and the merged
     * failure toast.
     */
    private String emailError;
    private String pswdError;
    /**
     * Only the verified methods set these flags, and the login request is sent only when both are
     * true after the same click.
     */
    private boolean emailValid = false;
    private boolean pswdValid = false;
    /**
     * Reset on each login click, so it holds the first failing message of that click, with email
     * checked before password.
     */
    private String firstError = null;
    /**
     * Set in onAttach and used by the callback and the sign-up case, so it is valid only while the
     * fragment is attached.
     */
    private LoginActivity loginActivity;

    /**
     * The layout is inflated without attaching it to the container, and all wiring is done in
     * initParams before the view is returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initParams(view);
        return view;
    }

    private void initParams(View view) {
        signupText = (TextView)view.findViewById(R.id.login_signup);
        loginButton = (Button)view.findViewById(R.id.btn_login);
        forgotPswdText = (TextView)view.findViewById(R.id.tv_forgot_pswd);
        emailInput = (EditText)view.findViewById(R.id.et_login_email);
        pswdInput = (EditText)view.findViewById(R.id.et_login_pswd);
        emailProgress = (ProgressBar) view.findViewById(R.id.pb_login_email);
        pswdProgress = (ProgressBar) view.findViewById(R.id.pb_login_pswd);
        // The password watcher also gets forgotPswdText, while the email watcher gets only the
        // field and its progress bar.
        emailWatcher = new SearchTextWatcher(getActivity(),emailInput,emailProgress);
        emailInput.addTextChangedListener(emailWatcher);
        // These first touch listeners capture the error strings as they are now, which are still
        // unset; emailWatch/pswdWatch later replace them with listeners built from the current
        // errors.
        emailInput.setOnTouchListener(new ClearTouchListener(getActivity(), emailInput, emailError));
        emailInput.setOnFocusChangeListener(this);
        pswdWatcher = new SearchTextWatcher(getActivity(), pswdInput, pswdProgress,forgotPswdText);
        pswdInput.addTextChangedListener(pswdWatcher);
        pswdInput.setOnTouchListener(new ClearTouchListener(getActivity(), pswdInput, emailError));
        pswdInput.setOnFocusChangeListener(this);
        loginButton.setOnClickListener(this);
        forgotPswdText.setOnClickListener(this);

        // Only the sign-up word is bold: the span runs from 0 to signStr.length() over that word
        // alone. The plain prompt plus one space is appended before it.
        String signStr = getString(R.string.signup);
        SpannableString spannableString = new SpannableString(signStr);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(boldStyle, 0, signStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getString(R.string.have_no_account) + " ");
        builder.append(spannableString);
        signupText.setText(builder);
        signupText.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a LoginActivity makes this cast throw ClassCastException.
        loginActivity =(LoginActivity)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This local shadows the field; both refer to the same host activity.
        LoginActivity loginActivity = (LoginActivity)getActivity();
        loginActivity.prepareActionBarLogin();
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_login:
                // Clearing it here keeps an error from an earlier click from being reported again.
                firstError = null;
                // Both checks always run, so each field gets its own icon and tag. Because email
                // runs first, its error wins firstError when both fail.
                verifiedEmail();
                verifiedPswd();
                if(!TextUtils.isEmpty(firstError)){
                    // The failing checks have already toasted their own messages; this then shows
                    // the first one captured once more.
                    ToastUtils.showVerificationToast(getActivity(), firstError);
                }
                if(emailValid&&pswdValid){
                    UserInfoEntity infoEntity = new UserInfoEntity();
                    infoEntity.setEmail(emailInput.getText().toString());
                    infoEntity.setPassword(pswdInput.getText().toString());
                    // The dialog cannot be cancelled, so it stays up until one of the handleResult
                    // branches dismisses it.
                    final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.loading_login));
                    loadingDialog.show(getChildFragmentManager(),"");
                    loadingDialog.setCancelable(false);
                    // notifyData casts its argument to ResultTO outside the try block, so an
                    // object of any other type throws there rather than being caught.
                    UserApi.login(getActivity(), emailInput.getText().toString(), pswdInput.getText().toString(), new DataCallback() {
                        public void onRequestFailed(Exception e) {
                        }
                        public void notifyData(Object o) {
                            handleResult( (ResultTO) o);
                        }
                        public void handleResult(ResultTO resultTO){
                            try{
                                // A null result only closes the dialog; no message is shown.
                                if(resultTO == null){
                                    loadingDialog.dismiss();
                                } else if(!resultTO.isSuccess()){
                                    String errorMsg = "";
                                    StringBuffer errorBuffer;
                                    if(!TextUtils.isEmpty(resultTO.getResult())){
                                        String errorCode=resultTO.getResult();
                                        // A "403" result is looked up as "402", so both codes
                                        // produce the same message text.
                                        if(errorCode.equals("403")){
                                            errorCode="402";
                                        }
                                        errorMsg = DeviceInfo.getErrorMessage(getActivity(), errorCode);
                                    }
                                    // A server message for a field overwrites that field's error,
                                    // shows the prompt icon and sets the "prompt" tag, just as a
                                    // failed local check does.
                                    if(!TextUtils.isEmpty(resultTO.getEmailMsg())){
                                        emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
                                        emailError = DeviceInfo.getErrorMessage(getActivity(), resultTO.getEmailMsg());
                                        emailInput.setTag("prompt");
                                    }
                                    if(!TextUtils.isEmpty(resultTO.getPasswordMsg())){
                                        pswdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
                                        pswdError = DeviceInfo.getErrorMessage(getActivity(), resultTO.getPasswordMsg());
                                        pswdInput.setTag("prompt");
                                    }
                                    // Each non-empty part is followed by "\r\n", and the trailing
                                    // separator is cut off afterwards. For example, general text
                                    // "A" and email text "B" give "A\r\nB\r\n", which becomes
                                    // "A\r\nB". The local checks passed just before, so the field
                                    // errors here come only from the server.
                                    errorBuffer = new StringBuffer();
                                    if(!TextUtils.isEmpty(errorMsg)){
                                        errorBuffer.append(errorMsg);
                                        errorBuffer.append("\r\n");
                                    }
                                    if(!TextUtils.isEmpty(emailError)){
                                        errorBuffer.append(emailError);
                                        errorBuffer.append("\r\n");
                                    }
                                    if(!TextUtils.isEmpty(pswdError)){
                                        errorBuffer.append(pswdError);
                                        errorBuffer.append("\r\n");
                                    }
                                    errorMsg=errorBuffer.toString();
                                    if(!TextUtils.isEmpty(errorMsg)){
                                        errorMsg = errorMsg.substring(0, errorMsg.length() - "\r\n".length());
                                    }
                                    loadingDialog.dismiss();
                                    // A "305" result skips the toast, and the host's
                                    // linked-devices dialog is shown instead.
                                    if(resultTO.getResult().equals("305")){
                                        loginActivity.showMoreThanLinkedDevicesDialog();
                                    } else{
                                        ToastUtils.showVerificationToast(getActivity(), errorMsg);
                                    }
                                } else{
                                    // a pending sync login sets the sync dialog flag
                                    if ((int) SharedPrefs.getDefaultPreference(getActivity(), PrefKeys.KEY_SYNC_LOGIN, 0) == 1) {
                                        SharedPrefs.putDefaultPreference(getActivity(), PrefKeys.KEY_SYNC_DIALOG, 1);
                                    }
                                    // On success, the whole ResultTO goes back under "data" with
                                    // "type" 130 and RESULT_OK, and the activity finishes. The
                                    // dialog is dismissed after finish is requested.
                                    Intent intent=new Intent();
                                    Bundle bundle=new Bundle();
                                    bundle.putSerializable("data", resultTO);
                                    intent.putExtras(bundle);
                                    intent.putExtra("type", 130);
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                    loadingDialog.dismiss();
                                }
                            }catch (Exception e){
                            }
                        }
                    });
                }
                // These run on every login click, as soon as the request is started and before any
                // response. The new touch listeners therefore capture the errors from the local
                // checks.
                emailWatch();
                pswdWatch();
                break;
            case R.id.login_signup:
                loginActivity.showSignUp();
                break;
            case R.id.tv_forgot_pswd:
                // The forgot-password screen is opened with a plain startActivity, so no result
                // comes back to this fragment.
                Intent intent = new Intent(getActivity(), ForgotPSWDActivity.class);
                startActivity(intent);
                break;
            default:
        }
    }

    /**
     * Gaining focus shows the field's prompt and rearms its listeners. Losing focus validates only
     * if the field's watcher reports handled and the activity is not finishing.
     */
    public void onFocusChange(View view, boolean b) {
        switch (view.getId()){
            case R.id.et_login_email:
                if(b){
                    InputPrompt.showPrompt(getActivity(), emailInput, emailError);
                    // With no error, both branches clear the icon, and only a non-empty field is
                    // also tagged "prompt_ok".
                    if(TextUtils.isEmpty(emailError)){
                        if(TextUtils.isEmpty(emailInput.getText())){
                            emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }else{
                            emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            emailInput.setTag("prompt_ok");
                        }
                    } else {
                        emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
                        ToastUtils.showVerificationToast(getActivity(), emailError);
                        emailInput.setTag("prompt");
                    }
                    emailWatch();
                } else{
                    // While the activity is finishing, leaving the field runs no validation, so no
                    // icon or toast is produced.
                    if(emailWatcher.isHandled()&&(!getActivity().isFinishing())){
                        verifiedEmail();
                    }
                }
                break;
            case R.id.et_login_pswd:
                if(b){
                    // Unlike the email branch, gaining focus here does not change the icon, tag or
                    // toast; only the prompt and rearm run.
                    InputPrompt.showPrompt(getActivity(),pswdInput,pswdError);
                    pswdWatch();
                } else{
                if(pswdWatcher.isHandled()&&(!getActivity().isFinishing())){
                    verifiedPswd();
                }
                }
        }
    }

    /**
     * Clears the handled flag and attaches a new touch listener and a new text watcher, which
     * replaces the one added by the previous call; emailWatcher itself stays attached. The touch
     * listener is built with the current emailError, so it reflects the latest validation result.
     */
    private void emailWatch(){
        emailWatcher.setHandled(false);
        emailInput.setOnTouchListener(new ClearTouchListener(getActivity(), emailInput, emailError));
        emailInput.removeTextChangedListener(emailRearmWatcher);
        emailRearmWatcher = new SearchTextWatcher(getActivity(), emailInput, emailProgress);
        emailInput.addTextChangedListener(emailRearmWatcher);
    }
    private void pswdWatch(){
        pswdWatcher.setHandled(false);
        pswdInput.setOnTouchListener(new ClearTouchListener(getActivity(), pswdInput, pswdError));
        pswdInput.removeTextChangedListener(pswdRearmWatcher);
        pswdRearmWatcher = new SearchTextWatcher(getActivity(), pswdInput, pswdProgress,forgotPswdText);
        pswdInput.addTextChangedListener(pswdRearmWatcher);
    }


    /**
     * An empty field gets the email_null message. Otherwise InputValidator returns an error text,
     * where empty means valid. The progress bar shown at the start is hidden again in both
     * outcomes within this same call.
     */
    private void verifiedEmail(){
        emailProgress.setVisibility(View.VISIBLE);
        emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if(TextUtils.isEmpty(emailInput.getText())){
            emailError = getString(R.string.email_null);
        } else{
            emailError = InputValidator.validateEmail(getActivity(), emailInput.getText().toString());
        }
        if(TextUtils.isEmpty(emailError)){
            emailProgress.setVisibility(View.GONE);
            emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            emailInput.setTag("prompt_ok");
            emailValid = true;
        } else {
            emailProgress.setVisibility(View.GONE);
            emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_prompt), null);
            ToastUtils.showVerificationToast(getActivity(), emailError);
            // Only the first failure of a click is kept, so a later password error does not
            // replace an email error.
            if(TextUtils.isEmpty(firstError)){
                firstError = emailError;
            }
            emailInput.setTag("prompt");
            emailValid = false;
        }
    }

    /**
     * The forgot-password link is hidden while the password is checked and is not shown again by
     * this method.
     */
    private void verifiedPswd(){
        pswdProgress.setVisibility(View.VISIBLE);
        pswdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        forgotPswdText.setVisibility(View.GONE);
        if(TextUtils.isEmpty(pswdInput.getText())){
            pswdError = getString(R.string.password_null);
        } else {
            pswdError = InputValidator.validatePassword(getActivity(), pswdInput.getText().toString());
        }
        if(TextUtils.isEmpty(pswdError)){
            pswdProgress.setVisibility(View.GONE);
            pswdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            pswdInput.setTag("prompt_ok");
            pswdValid = true;
        } else {
            pswdProgress.setVisibility(View.GONE);
            pswdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_prompt), null);
            // Here firstError is set before the toast, the reverse of verifiedEmail; the stored
            // value and the toast are the same either way.
            if(TextUtils.isEmpty(firstError)){
                firstError = pswdError;
            }
            ToastUtils.showVerificationToast(getActivity(), pswdError);
            pswdInput.setTag("prompt");
            pswdValid = false;
        }
    }

}
