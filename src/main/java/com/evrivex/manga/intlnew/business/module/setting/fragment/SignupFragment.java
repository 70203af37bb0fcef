/*
 * Runs the sign-up form inside LoginActivity: the email, username and password fields each get a
 * SearchTextWatcher, a ClearTouchListener holding the field's current error, and this fragment as
 * focus listener. Leaving a field whose first watcher reports handled validates it locally. A
 * sign-up press validates all three fields. When every field passes, it sends a UserInfoEntity to
 * UserApi.register behind a non-cancelable LoadingDialog. Server rejections are merged into the
 * per-field errors and toasted. Success returns the ResultTO to the caller and finishes the
 * activity.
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
import com.evrivex.manga.intlnew.business.util.InputValidator;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.setting.activity.TermsOfServiceActivity;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.ResultTO;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

public class SignupFragment extends Fragment implements View.OnClickListener,
		View.OnFocusChangeListener {

	private TextView loginLink;
	private Button signupButton;
	private EditText emailInput, usernameInput, passwordInput;
	private ProgressBar emailProgress, usernameProgress, passwordProgress;
	/**
	 * First watchers, added once in initParams; only their handled flag decides whether losing
	 * focus validates the field, and each *Watch method resets it to false.
	 */
	private SearchTextWatcher emailWatcher, usernameWatcher, passwordWatcher;
	/** The latest watcher added by each *Watch method; each call replaces the previous one. */
	private SearchTextWatcher emailRearmWatcher, usernameRearmWatcher, passwordRearmWatcher;
	private TextView termsLink;

	/**
	 * Latest message per field, null or empty once the field passes; set by local checks,
	 * overwritten by server messages, and handed to InputPrompt and to new ClearTouchListeners.
	 */
	private String emailError, usernameError, passwordError;
	/**
	 * Set only by the verified* methods; registration is sent only when all three are true.
	 */
	private boolean emailValid = false, usernameValid = false,
			passwordValid = false;
	/**
	 * Message of the first failing field, in the order email, username, password; onClick resets
	 * it to null before validating.
	 */
	private String firstError = null;
	private LoginActivity loginActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_signup, container, false);
		initParams(v);
		return v;
	}

	private void initParams(View v) {
		loginLink = (TextView) v.findViewById(R.id.signup_login);

		signupButton = (Button) v.findViewById(R.id.btn_signup);
		emailInput = (EditText) v.findViewById(R.id.et_signup_email);
		usernameInput = (EditText) v.findViewById(R.id.et_signup_user);
		passwordInput = (EditText) v.findViewById(R.id.et_signup_pwsd);
		emailProgress = (ProgressBar) v.findViewById(R.id.pb_signup_email);
		usernameProgress = (ProgressBar) v.findViewById(R.id.pb_signup_user);
		passwordProgress = (ProgressBar) v.findViewById(R.id.pb_signup_pswd);
		termsLink = (TextView) v.findViewById(R.id.tv_terms_of_service);

		emailWatcher = new SearchTextWatcher(getActivity(), emailInput,
				emailProgress);
		emailInput.addTextChangedListener(emailWatcher);
		// The error is still null here; the *Watch methods install a new listener later because
		// this one keeps the String it was given and does not see later assignments to the field.
		emailInput.setOnTouchListener(new ClearTouchListener(getActivity(),
				emailInput, emailError));
		emailInput.setOnFocusChangeListener(this);
		usernameWatcher = new SearchTextWatcher(getActivity(), usernameInput,
				usernameProgress);
		usernameInput.addTextChangedListener(usernameWatcher);
		usernameInput.setOnTouchListener(new ClearTouchListener(getActivity(),
				usernameInput, usernameError));
		usernameInput.setOnFocusChangeListener(this);
		passwordWatcher = new SearchTextWatcher(getActivity(), passwordInput,
				passwordProgress);
		passwordInput.addTextChangedListener(passwordWatcher);
		passwordInput.setOnTouchListener(new ClearTouchListener(getActivity(),
				passwordInput, passwordError));
		passwordInput.setOnFocusChangeListener(this);

		signupButton.setOnClickListener(this);
		termsLink.setOnClickListener(this);

		// Login link text is have_account, a space, then the login string in bold; the span runs
		// from 0 to the login string's length, so only that part is bold.
		String loginText = getString(R.string.login);
		SpannableString ss = new SpannableString(loginText);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		ss.setSpan(boldSpan, 0, loginText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append(getString(R.string.have_account) + " ");
		sb.append(ss);

		loginLink.setText(sb);
		loginLink.setOnClickListener(this);
	}

	/**
	 * Re-arms the email field on focus gain and after each sign-up press: clears the handled flag,
	 * installs a ClearTouchListener carrying the current emailError, and swaps in a fresh rearm
	 * watcher.
	 */
	private void emailWatch() {
		emailWatcher.setHandled(false);
		emailInput.setOnTouchListener(new ClearTouchListener(getActivity(),
				emailInput, emailError));
		// Removing the previous rearm watcher first keeps a single one on the field, so repeated
		// focus changes do not stack listeners.
		emailInput.removeTextChangedListener(emailRearmWatcher);
		emailRearmWatcher = new SearchTextWatcher(getActivity(), emailInput, emailProgress);
		emailInput.addTextChangedListener(emailRearmWatcher);
	}

	/**
	 * Same steps as emailWatch, for the username field.
	 */
	private void userWatch() {
		usernameWatcher.setHandled(false);
		usernameInput.setOnTouchListener(new ClearTouchListener(getActivity(),
				usernameInput, usernameError));
		usernameInput.removeTextChangedListener(usernameRearmWatcher);
		usernameRearmWatcher = new SearchTextWatcher(getActivity(), usernameInput, usernameProgress);
		usernameInput.addTextChangedListener(usernameRearmWatcher);
	}

	/**
	 * Same steps as emailWatch, for the password field.
	 */
	private void pswdWatch() {
		passwordWatcher.setHandled(false);
		passwordInput.setOnTouchListener(new ClearTouchListener(getActivity(),
				passwordInput, passwordError));
		passwordInput.removeTextChangedListener(passwordRearmWatcher);
		passwordRearmWatcher = new SearchTextWatcher(getActivity(), passwordInput, passwordProgress);
		passwordInput.addTextChangedListener(passwordRearmWatcher);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus gain shows the stored error and re-arms the field; focus loss validates only when
		// the first watcher is handled and the activity is not finishing, so no toast appears
		// while the screen closes.
		switch (v.getId()) {
		case R.id.et_signup_email:
			if (hasFocus) {
				InputPrompt.showPrompt(getActivity(), emailInput, emailError);
				emailWatch();
			} else {
				if (emailWatcher.isHandled() && !getActivity().isFinishing()) {
					verifiedEmail();
				}
			}
			break;
		case R.id.et_signup_user:
			if (hasFocus) {
				InputPrompt
						.showPrompt(getActivity(), usernameInput, usernameError);
				userWatch();
			} else {
				if (usernameWatcher.isHandled()
						&& !getActivity().isFinishing()) {
					verifiedUser();
				}
			}
			break;
		case R.id.et_signup_pwsd:
			if (hasFocus) {
				InputPrompt
						.showPrompt(getActivity(), passwordInput, passwordError);
				pswdWatch();
			} else {
				if (passwordWatcher.isHandled()
						&& !getActivity().isFinishing()) {
					verifiedPswd();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * An empty field gets the email_null message without calling the validator; otherwise
	 * InputValidator's result is used, and an empty or null result counts as valid.
	 */
	private void verifiedEmail() {
		emailProgress.setVisibility(View.VISIBLE);
		emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null);
        if (TextUtils.isEmpty(emailInput.getText())) {
            emailError = getString(R.string.email_null);
        } else {
            emailError = InputValidator.validateEmail(getActivity(), emailInput
                    .getText().toString());
        }
		if (TextUtils.isEmpty(emailError)) {
			emailProgress.setVisibility(View.GONE);
			emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.txt_ok), null);
			emailValid = true;
		} else {
			emailProgress.setVisibility(View.GONE);
			emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.txt_prompt), null);
			ToastUtils.showVerificationToast(getActivity(), emailError);
			// Keeps only the first failure: with email valid, username empty and password invalid,
			// firstError ends as the username_null message.
			if (TextUtils.isEmpty(firstError)) {
				firstError = emailError;
			}
			emailInput.setTag("prompt");
			emailValid = false;
		}
	}

	/**
	 * Mirrors verifiedEmail, using username_null and validateUsername.
	 */
	private void verifiedUser() {
		usernameProgress.setVisibility(View.VISIBLE);
		usernameInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null);
        if (TextUtils.isEmpty(usernameInput.getText())) {
            usernameError = getString(R.string.username_null);
        } else {
            usernameError = InputValidator.validateUsername(getActivity(),
                    usernameInput.getText().toString());
        }
		if (TextUtils.isEmpty(usernameError)) {
			usernameProgress.setVisibility(View.GONE);
			usernameInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.txt_ok), null);
			usernameValid = true;
		} else {
			usernameProgress.setVisibility(View.GONE);
			usernameInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.txt_prompt), null);
			ToastUtils.showVerificationToast(getActivity(), usernameError);
			if (TextUtils.isEmpty(firstError)) {
				firstError = usernameError;
			}
			usernameInput.setTag("prompt");
			usernameValid = false;
		}
	}

	/**
	 * Mirrors verifiedEmail, using password_null and validatePassword.
	 */
	private void verifiedPswd() {
		passwordProgress.setVisibility(View.VISIBLE);
		passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null);
        if (TextUtils.isEmpty(passwordInput.getText())) {
            passwordError = getString(R.string.password_null);
        } else {
            passwordError = InputValidator.validatePassword(getActivity(),
                    passwordInput.getText().toString());
        }
		if (TextUtils.isEmpty(passwordError)) {
			passwordProgress.setVisibility(View.GONE);
			passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.txt_ok), null);
			passwordValid = true;
		} else {
			passwordProgress.setVisibility(View.GONE);
			passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.txt_prompt), null);
			ToastUtils.showVerificationToast(getActivity(), passwordError);
			if (TextUtils.isEmpty(firstError)) {
				firstError = passwordError;
			}
			passwordInput.setTag("prompt");
			passwordValid = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_signup:
			// Reset so this pass records its own first failure rather than one left from earlier
			// focus-loss checks.
			firstError = null;

			verifiedEmail();
			verifiedUser();
			verifiedPswd();

            // Each failing field already toasted its message; the first one is shown again last.
            if (!TextUtils.isEmpty(firstError)) {
                ToastUtils.showVerificationToast(getActivity(), firstError);
            }
			if (emailValid && usernameValid && passwordValid) {
				final UserInfoEntity userEntity = new UserInfoEntity();
				userEntity.setEmail(emailInput.getText().toString());
				userEntity.setUserName(usernameInput.getText().toString());
				userEntity.setPassword(passwordInput.getText().toString());

				final LoadingDialog loadingDialog = LoadingDialog
						.newInstance(getString(R.string.loading_signup));
				// Non-cancelable so it stays up while the request runs; the callback paths dismiss
				// it.
				loadingDialog.show(getChildFragmentManager(), "");
				loadingDialog.setCancelable(false);
				UserApi.register(getActivity(), userEntity, new DataCallback() {

					private void handleResult(ResultTO data) {
						try {
							if (data == null) {
								loadingDialog.dismiss();
							} else if (!data.isSuccess()) {

								// Maps the general result and each per-field message through
								// DeviceInfo.getErrorMessage. Per-field messages also replace the
								// field's error and mark the field with the prompt drawable and
								// "prompt" tag, so the next focus gain shows the server's text.
								String result = "";
								if(!TextUtils.isEmpty(data.getResult())){
									result = DeviceInfo.getErrorMessage(getActivity(), data.getResult());
								}

								if(!TextUtils.isEmpty(data.getEmailMsg())){
									emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
									emailError = DeviceInfo.getErrorMessage(getActivity(), data.getEmailMsg());
									emailInput.setTag("prompt");
								}
								if(!TextUtils.isEmpty(data.getUserNameMsg())){
									usernameInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
									usernameError = DeviceInfo.getErrorMessage(getActivity(), data.getUserNameMsg());
									usernameInput.setTag("prompt");
								}
								if(!TextUtils.isEmpty(data.getPasswordMsg())){
									passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
									passwordError = DeviceInfo.getErrorMessage(getActivity(), data.getPasswordMsg());
									passwordInput.setTag("prompt");
								}
								// All fields passed local checks to get here, so their errors are
								// empty unless the server set them; each non-empty part is
								// followed by CRLF.
								StringBuffer buffer = new StringBuffer();
								if(!TextUtils.isEmpty(result)) {
									buffer.append(result);
									buffer.append("\r\n");
								}
								if(!TextUtils.isEmpty(emailError)) {
									buffer.append(emailError);
									buffer.append("\r\n");
								}
								if(!TextUtils.isEmpty(usernameError)) {
									buffer.append(usernameError);
									buffer.append("\r\n");
								}
								if(!TextUtils.isEmpty(passwordError)) {
									buffer.append(passwordError);
									buffer.append("\r\n");
								}
								String s = buffer.toString();

								// Drops the trailing CRLF: result "A" and email message "B" give
								// "A\r\nB\r\n", trimmed to "A\r\nB".
								if(!TextUtils.isEmpty(s)){
									s = s.substring(0, s.length() - "\r\n".length());
								}
								loadingDialog.dismiss();
								ToastUtils.showVerificationToast(getActivity(), s);
							} else {

								// Sets the sync-dialog preference to 1 and returns the ResultTO
								// under "data" with "type" 130 before finishing.
								SharedPrefs.putDefaultPreference(getActivity(),
										PrefKeys.KEY_SYNC_DIALOG, 1);
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putSerializable("data", data);
								intent.putExtra("type", 130);
								intent.putExtras(bundle);
								getActivity().setResult(Activity.RESULT_OK, intent);

								loadingDialog.dismiss();
								getActivity().finish();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void notifyData(Object data) {
						handleResult((ResultTO) data);
					}

					@Override
					public void onRequestFailed(Exception e) {
						try {
							loadingDialog.dismiss();
						} catch (Exception e1) {
						}
					}
				});
			}

			// Runs after every press, valid or not, so each touch listener carries the errors just
			// computed and the handled flags start over.
			emailWatch();
			userWatch();
			pswdWatch();

			break;
		case R.id.signup_login:
			loginActivity.showLogin();
			break;
		case R.id.tv_terms_of_service:
			startActivity(new Intent(getActivity(),
					TermsOfServiceActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a LoginActivity; onClick and
		// onActivityCreated rely on this reference.
		loginActivity = (LoginActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onAttach runs before this in the fragment lifecycle, so loginActivity is set when the
		// action bar is prepared.
		loginActivity.prepareActionBarSignup();
	}

}
