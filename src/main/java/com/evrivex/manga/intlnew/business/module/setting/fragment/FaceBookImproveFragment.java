/*
 * Lets a Facebook user complete sign-up inside LoginActivity by confirming or correcting the email
 * and user name taken from Facebook. The host hands in a FacebookUserData through
 * setFbLoginResultTO; onActivityCreated prefills the fields and marks any messages the server
 * returned earlier. Pressing sign up validates both fields locally, and when both pass it shows a
 * loading dialog and registers the user with this fragment as callback. notifyData then either
 * ends the activity with the result or marks the failing fields and shows all messages in one
 * toast.
 */
package com.evrivex.manga.intlnew.business.module.setting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.Profile;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.input.ClearTouchListener;
import com.evrivex.manga.intlnew.business.input.SearchTextWatcher;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.InputValidator;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.module.setting.activity.LoginActivity;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.business.module.setting.facebook.FacebookUserData;
import com.evrivex.manga.intlnew.custom.ProfilePictureView;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.common.to.ResultTO;

public class FaceBookImproveFragment extends Fragment implements View.OnClickListener, DataCallback<ResultTO> {

	private EditText emailEdit;
	private EditText userNameEdit;
	private FacebookUserData fbLoginResult;
	private Button signUpButton;
	private ProfilePictureView profilePicture;
	private String emailPrompt;
	private String userNamePrompt;
	/**
	 * Set by verifiedEmail and verifiedUser on each click; registration needs both true.
	 */
	private boolean emailValid = false;
	private boolean userNameValid = false;
	/**
	 * The host, cast in onAttach; this fragment can only live inside a LoginActivity.
	 */
	private LoginActivity activity;
	private SearchTextWatcher emailWatcher;
	private SearchTextWatcher userWatcher;
	/** The latest watchers added by emailWatch and userWatch; each call replaces the previous one. */
	private SearchTextWatcher emailRearmWatcher, userRearmWatcher;
	/**
	 * Created only when a sign-up request starts; notifyData dismisses it.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Set only from a failed registration answer and added to the combined toast.
	 */
	private String fbAccountPrompt;
	private AccessTokenTracker tokenTracker;

	/**
	 * Must be called before onActivityCreated, which reads the data without a null check.
	 */
	public void setFbLoginResultTO(FacebookUserData fbLoginResult) {
		this.fbLoginResult = fbLoginResult;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signin_facebook, container, false);
		initParams(view);
		return view;
	}

	private void initParams(View view) {
		profilePicture = (ProfilePictureView) view.findViewById(R.id.profilePic);
		userNameEdit = (EditText) view.findViewById(R.id.et_signin_fb_user);
		emailEdit = (EditText) view.findViewById(R.id.et_signin_fb_email);
		signUpButton = (Button) view.findViewById(R.id.btn_signup_fb);
		// Kept in fields so emailWatch and userWatch can reset them with setHandled(false).
		emailWatcher = new SearchTextWatcher(getActivity(), emailEdit);
		emailEdit.addTextChangedListener(emailWatcher);
		emailEdit.setOnTouchListener(new ClearTouchListener(getActivity(), emailEdit, emailPrompt));

		userWatcher = new SearchTextWatcher(getActivity(), userNameEdit);
		userNameEdit.addTextChangedListener(userWatcher);
		userNameEdit.setOnTouchListener(new ClearTouchListener(getActivity(), userNameEdit, emailPrompt));

		signUpButton.setOnClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (LoginActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.prepareActionBarFacebook();
		// Created here; onDestroy calls its a(), which relies on this method having run.
		tokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken accessToken2) {
				Profile.b();
			}
		};
		Profile.b();
		// Prefills the picture and both fields from the data handed in by the host.
		profilePicture.setProfileId(fbLoginResult.getFbAccount());
		emailEdit.setText(fbLoginResult.getEmail());
		userNameEdit.setText(fbLoginResult.getUserName());

		// A message from the earlier server answer is kept raw as the prompt, shown translated
		// through DeviceInfo.getErrorMessage, and rearms the watchers so the new prompt is used.
		if (!TextUtils.isEmpty(fbLoginResult.getEmailMsg())) {
			emailPrompt = fbLoginResult.getEmailMsg();
			emailEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_prompt), null);
			ToastUtils.showVerificationToast(getActivity(), DeviceInfo.getErrorMessage(getActivity(), emailPrompt));
			emailEdit.setTag("prompt");
			emailWatch();
		}
		if (!TextUtils.isEmpty(fbLoginResult.getUserNameMsg())) {
			userNamePrompt = fbLoginResult.getUserNameMsg();
			userNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_prompt), null);
			ToastUtils.showVerificationToast(getActivity(), DeviceInfo.getErrorMessage(getActivity(), userNamePrompt));
			userNameEdit.setTag("prompt");
			userWatch();
		}
	}

	/**
	 * register facebook user
	 */
	private void registerFacebookUser(String email, String facebookAccount, String userName) {
		UserInfoEntity u = new UserInfoEntity();
		u.setEmail(email);
		u.setFbAccount(facebookAccount);
		u.setUserName(userName);
		// With this fragment as the DataCallback, the answer arrives in notifyData.
		UserApi.registerWithFacebook(getActivity(), u, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Needs tokenTracker set, which happens only in onActivityCreated.
		tokenTracker.a();
	}

	@Override
	public void onRequestFailed(Exception ex) {

	}

	@Override
	public void notifyData(ResultTO response) {
		try {
			// A null answer only closes the loading dialog; no message is shown.
			if (response == null) {
				loadingDialog.dismiss();
				return;
			}
			if (response.isSuccess()) {
				// On success the avatar URL is synced and the activity finishes with RESULT_OK, an
				// extra "type" of 130 and the ResultTO under "data".
				UserApi.syncAvatarUrl(getActivity());
				Intent data = new Intent();
				Bundle bun = new Bundle();
				bun.putSerializable("data", response);
				data.putExtra("type", 130);
				data.putExtras(bun);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			} else {
				String promptResult = "";
				// Each non-empty message is translated through DeviceInfo.getErrorMessage; the
				// email and user name fields also get the prompt icon and the "prompt" tag.
				if (!TextUtils.isEmpty(response.getResult())) {
					promptResult = DeviceInfo.getErrorMessage(getActivity(), response.getResult());
				}
				if (response.getEmailMsg() != null && response.getEmailMsg().length() != 0) {
					emailEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
					emailPrompt = DeviceInfo.getErrorMessage(getActivity(), response.getEmailMsg());
					emailEdit.setTag("prompt");
				}
				if (response.getUserNameMsg() != null && response.getUserNameMsg().length() != 0) {
					userNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
					userNamePrompt = DeviceInfo.getErrorMessage(getActivity(), response.getUserNameMsg());
					userNameEdit.setTag("prompt");
				}
				if (response.getFbaccountMsg() != null && response.getFbaccountMsg().length() != 0) {
					fbAccountPrompt = DeviceInfo.getErrorMessage(getActivity(), response.getFbaccountMsg());
				}

				// Prompts are joined in a fixed order, result, email, user name, account, each
				// followed by CRLF; each prompt field is read as it stands, including values set
				// before this answer.
				StringBuffer promptTxt = new StringBuffer();
				if (!TextUtils.isEmpty(promptResult)) {
					promptTxt.append(promptResult);
					promptTxt.append("\r\n");
				}
				if (!TextUtils.isEmpty(emailPrompt)) {
					promptTxt.append(emailPrompt);
					promptTxt.append("\r\n");
				}
				if (!TextUtils.isEmpty(userNamePrompt)) {
					promptTxt.append(userNamePrompt);
					promptTxt.append("\r\n");
				}
				if (!TextUtils.isEmpty(fbAccountPrompt)) {
					promptTxt.append(fbAccountPrompt);
					promptTxt.append("\r\n");
				}
				String prompt = promptTxt.toString();
				if (!TextUtils.isEmpty(prompt)) {
					// Drops the last CRLF: with translated messages A and B the text "A\r\nB\r\n"
					// becomes "A\r\nB".
					prompt = prompt.substring(0, prompt.length() - "\r\n".length());
				}
				// Closed on every non-null failure too, so the user can edit and try again.
				loadingDialog.dismiss();
				ToastUtils.showVerificationToast(getActivity(), prompt);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_signup_fb:
			// Both checks always run, so each field gets its icon and toast even when the other
			// fails.
			verifiedEmail();
			verifiedUser();
			// Registration also needs a non-empty Facebook account from the handed-in data;
			// without it the click only validates.
			if (emailValid && userNameValid && (fbLoginResult.getFbAccount() != null && !"".equals(fbLoginResult.getFbAccount()))) {
				String email = emailEdit.getText().toString();
				String userName = userNameEdit.getText().toString();
				loadingDialog = LoadingDialog.newInstance(getString(R.string.loading_signup));
				loadingDialog.show(getChildFragmentManager(), "");
				// Not cancelable, so it stays until notifyData dismisses it.
				loadingDialog.setCancelable(false);
				this.registerFacebookUser(email, fbLoginResult.getFbAccount(), userName);
			}
			// Run whatever the outcome, so the touch listeners carry the prompts just computed.
			this.emailWatch();
			this.userWatch();
			break;
		}
	}

	/**
	 * Resets the email watcher's handled flag and installs a touch listener carrying the current
	 * emailPrompt.
	 */
	private void emailWatch() {
		emailWatcher.setHandled(false);
		emailEdit.setOnTouchListener(new ClearTouchListener(getActivity(), emailEdit, emailPrompt));
		// Each call replaces the watcher added by the previous one; emailWatcher stays attached.
		emailEdit.removeTextChangedListener(emailRearmWatcher);
		emailRearmWatcher = new SearchTextWatcher(getActivity(), emailEdit);
		emailEdit.addTextChangedListener(emailRearmWatcher);
	}

	/**
	 * Same as emailWatch for the user name field; the remove before the add keeps one rearm
	 * watcher at a time.
	 */
	private void userWatch() {
		userWatcher.setHandled(false);
		userNameEdit.setOnTouchListener(new ClearTouchListener(getActivity(), userNameEdit, userNamePrompt));
		userNameEdit.removeTextChangedListener(userRearmWatcher);
		userRearmWatcher = new SearchTextWatcher(getActivity(), userNameEdit);
		userNameEdit.addTextChangedListener(userRearmWatcher);
	}

	/**
	 * Clears the icon, then an empty field gets the email_null message and any other text whatever
	 * validateEmail returns; an empty prompt means valid, giving the ok icon, tag "prompt_ok" and
	 * emailValid true, otherwise the prompt icon, a toast and tag "prompt".
	 */
	private void verifiedEmail() {
		emailEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		if (TextUtils.isEmpty(emailEdit.getText())) {
			emailPrompt = getString(R.string.email_null);
		} else {
			emailPrompt = InputValidator.validateEmail(getActivity(), emailEdit.getText().toString());
		}
		if (TextUtils.isEmpty(emailPrompt)) {
			emailEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_ok), null);
			emailEdit.setTag("prompt_ok");
			emailValid = true;
		} else {
			emailEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_prompt), null);
			ToastUtils.showVerificationToast(getActivity(), emailPrompt);
			emailEdit.setTag("prompt");
			emailValid = false;
		}
	}

	/**
	 * Same steps as verifiedEmail for the user name, using username_null and validateUsername and
	 * setting userNameValid.
	 */
	private void verifiedUser() {
		userNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		if (TextUtils.isEmpty(userNameEdit.getText())) {
			userNamePrompt = getString(R.string.username_null);
		} else {
			userNamePrompt = InputValidator.validateUsername(getActivity(), userNameEdit.getText().toString());
		}
		if (TextUtils.isEmpty(userNamePrompt)) {
			userNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_ok), null);
			userNameEdit.setTag("prompt_ok");
			userNameValid = true;
		} else {
			userNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.txt_prompt), null);
			ToastUtils.showVerificationToast(getActivity(), userNamePrompt);
			userNameEdit.setTag("prompt");
			userNameValid = false;
		}
	}

}
