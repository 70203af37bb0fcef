/*
 * Builds a dialog fragment for editing one account field: a new username with or without the
 * current password, a password change, a first password, an introduction, or a location. The
 * integer passed to getInstant picks the mode. onCreateDialog then hides every input, shows the
 * ones for that mode and sets one mode flag. The change button's click listener reads that flag,
 * validates locally, and calls the matching UserApi method with a LoadingDialog shown. Results go
 * to a static ResultListener as a type code and value. Only the new-username field gets extra
 * validation when it gains or loses focus.
 */
package com.evrivex.manga.intlnew.business.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.input.ClearTouchListener;
import com.evrivex.manga.intlnew.business.input.InputPrompt;
import com.evrivex.manga.intlnew.business.input.LengthLimitWatcher;
import com.evrivex.manga.intlnew.business.input.SearchTextWatcher;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.community.util.EmojiManager;
import com.evrivex.manga.intlnew.business.module.setting.dialog.LoadingDialog;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.InputValidator;
import com.evrivex.manga.intlnew.business.util.TextFadeHelper;
import com.evrivex.manga.intlnew.usertools.DataCallback;
import com.evrivex.manga.intlnew.usertools.account.UserApi;
import com.evrivex.manga.intlnew.usertools.common.to.UserJsonTO;

import java.util.Map;

/**
 * Dialog fragment whose layout comes from alert_dialog_account; callers must create it through
 * getInstant so that the title and modelId arguments exist when onCreate reads them.
 */
public class ChangeAccountAlertDialog extends DialogFragment {
	private TextView cancelView;
	private TextView changeView;
	private TextView titleView;

	private TextView pswdSetPrompt;
	private TextView promptView;

	private TextView userNewLabel;
	private RelativeLayout userNewLayout;
	private EditText userNewInput;
	private ProgressBar userNewProgress;
	private SearchTextWatcher userNewWatcher;
	/** The latest watcher added by userNewWatch; each call replaces the previous one. */
	private SearchTextWatcher userNewRearmWatcher;
	private String userNewError;

	private TextView pswdOldLabel;
	private RelativeLayout pswdOldLayout;
	private EditText pswdOldInput;
	private ProgressBar pswdOldProgress;
	private SearchTextWatcher pswdOldWatcher;
	private String pswdOldError;

	private TextView pswdNewLabel;
	private RelativeLayout pswdNewLayout;
	private EditText pswdNewInput;
	private ProgressBar pswdNewProgress;
	private SearchTextWatcher pswdNewWatcher;
	private String pswdNewError;

	private TextView pswdConfirmLabel;
	private RelativeLayout pswdConfirmLayout;
	private EditText pswdConfirmInput;
	private ProgressBar pswdConfirmProgress;
	private SearchTextWatcher pswdConfirmWatcher;
	private String pswdConfirmError;

	private EditText introductionInput;
	private EditText locationInput;

	/**
	 * Static, so it is shared by every instance: each getInstant call overwrites it, and a result
	 * is delivered to whichever listener the most recent call stored.
	 */
	private static ResultListener resultListener;
	private int modelId;  // selects which inputs the dialog shows
	private String title;
	private String oldInfo;

	/**
	 * Mode flags: changeAccountShow sets at most one of these six for a given modelId, and the
	 * click listener uses them to choose which request to send.
	 */
	private boolean userWithPswd = false;
	private boolean userNoPswd = false;
	private boolean pswdChange = false;
	private boolean pswdSet = false;
	private boolean introductionMode = false;
	private boolean locationMode = false;
	/**
	 * Outcome of the last verifiedUserNew or verifiedPswdNew run; each run overwrites it.
	 */
	private boolean userNewValid = false;
	private boolean pswdNewValid = false;

	/**
	 * Puts only title and modelId in the arguments, so oldInfo is null in onCreate and nothing is
	 * prefilled.
	 */
	public static ChangeAccountAlertDialog getInstant(String title, int id, ResultListener resultListener) {
		ChangeAccountAlertDialog dialog = new ChangeAccountAlertDialog();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("modelId", id);
		dialog.setArguments(bundle);
		ChangeAccountAlertDialog.resultListener = resultListener;
		return dialog;
	}

	/**
	 * Same as the three-argument overload but also stores oldInfo, which modes 1005 and 1006 use
	 * to prefill their input.
	 */
	public static ChangeAccountAlertDialog getInstant(String title, int id, String oldInfo, ResultListener resultListener) {
		ChangeAccountAlertDialog dialog = new ChangeAccountAlertDialog();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("modelId", id);
		bundle.putString("oldInfo", oldInfo);
		dialog.setArguments(bundle);
		ChangeAccountAlertDialog.resultListener = resultListener;
		return dialog;
	}

	/**
	 * Arguments are read here, before onCreateDialog runs, so the fields are set when the view is
	 * built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getArguments().getString("title");
		modelId = getArguments().getInt("modelId");
		oldInfo = getArguments().getString("oldInfo");
	}

	/**
	 * Order matters: views must be found before clearItems hides them, and changeAccountShow must
	 * run before registerListeners so the mode's inputs are visible and configured when listeners
	 * attach.
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_account, null);
		initParams(view);
		clearItems();
		changeAccountShow();
		registerListeners();

		// Tapping outside does not close the dialog; only the cancel view or a successful request
		// dismisses it.
		Dialog dialog = new Dialog(getActivity(),R.style.dialog);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}


	private void initParams(View view) {
		cancelView = (TextView)view.findViewById(R.id.tv_alert_dialog_account_cancle);
		changeView = (TextView)view.findViewById(R.id.tv_alert_dialog_account_change);
		titleView = (TextView)view.findViewById(R.id.tv_alert_dialog_account_title);
		pswdSetPrompt = (TextView)view.findViewById(R.id.tv_alert_dialog_account_pswd_set_prompt);
		promptView = (TextView)view.findViewById(R.id.tv_alert_dialog_account_prompt);

		userNewLabel = (TextView)view.findViewById(R.id.tv_alert_dialog_account_user_new);
		userNewLayout = (RelativeLayout)view.findViewById(R.id.rl_alert_dialog_account_user_new);
		userNewInput = (EditText)view.findViewById(R.id.et_alert_dialog_account_user_new);
		userNewProgress = (ProgressBar)view.findViewById(R.id.pb_alert_dialog_account_user_new);

		pswdOldLabel = (TextView)view.findViewById(R.id.tv_alert_dialog_account_pswd_old);
		pswdOldLayout = (RelativeLayout)view.findViewById(R.id.rl_alert_dialog_account_pswd_old);
		pswdOldInput = (EditText)view.findViewById(R.id.et_alert_dialog_account_pswd_old);
		pswdOldProgress = (ProgressBar)view.findViewById(R.id.pb_alert_dialog_account_pswd_old);

		pswdNewLabel = (TextView)view.findViewById(R.id.tv_alert_dialog_account_pswd_new);
		pswdNewLayout = (RelativeLayout)view.findViewById(R.id.rl_alert_dialog_account_pswd_new);
		pswdNewInput = (EditText)view.findViewById(R.id.et_alert_dialog_account_pswd_new);
		pswdNewProgress = (ProgressBar)view.findViewById(R.id.pb_alert_dialog_account_pswd_new);

		pswdConfirmLabel = (TextView)view.findViewById(R.id.tv_alert_dialog_account_pswd_confirm);
		pswdConfirmLayout = (RelativeLayout)view.findViewById(R.id.rl_alert_dialog_account_pswd_confirm);
		pswdConfirmInput = (EditText)view.findViewById(R.id.et_alert_dialog_account_pswd_confirm);
		pswdConfirmProgress = (ProgressBar)view.findViewById(R.id.pb_alert_dialog_account_pswd_confirm);

		introductionInput = (EditText)view.findViewById(R.id.et_alert_dialog_account_introduction);
		locationInput = (EditText)view.findViewById(R.id.et_alert_dialog_account_location);

		titleView.setText(title);
	}

	/**
	 * Baseline state: every optional row is GONE so it takes no space, while the prompt is
	 * INVISIBLE so it keeps its space and later messages do not shift the layout.
	 */
	private void clearItems(){
		promptView.setVisibility(View.INVISIBLE);
		pswdSetPrompt.setVisibility(View.GONE);

		userNewLabel.setVisibility(View.GONE);
		pswdOldLabel.setVisibility(View.GONE);
		pswdNewLabel.setVisibility(View.GONE);
		pswdConfirmLabel.setVisibility(View.GONE);

		userNewLayout.setVisibility(View.GONE);
		pswdOldLayout.setVisibility(View.GONE);
		pswdNewLayout.setVisibility(View.GONE);
		pswdConfirmLayout.setVisibility(View.GONE);

		introductionInput.setVisibility(View.GONE);
		locationInput.setVisibility(View.GONE);
	}

	/**
	 * Maps each known id to one layout and flag: 1001 username plus password, 1002 username only,
	 * 1003 old, new and confirm password, 1004 new and confirm password, 1005 introduction, 1006
	 * location. Any other id leaves everything hidden, and the change button then does nothing.
	 */
	public void changeAccountShow(){
		switch (modelId) {
		case 1001:
			changeAccountUser();
			break;
		case 1002:
			changeAccountUserForNoPswd();
			break;
		case 1003:
			changeAccountPswd();
			break;
		case 1004:
			changeAccountPswdSet();
			break;
		case 1005:
			introductionInput.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(oldInfo)) {
				// Converts the stored text through EmojiManager before showing it, then puts the
				// cursor after the last character so typing appends.
				SpannableString spannableString = EmojiManager.getInstance().toSpannable(getActivity(),oldInfo);
				introductionInput.setText(spannableString);
				introductionInput.setSelection(spannableString.length());
			}
			introductionMode = true;
			break;
		case 1006:
			locationInput.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(oldInfo)) {
				SpannableString spannableString = EmojiManager.getInstance().toSpannable(getActivity(),oldInfo);
				locationInput.setText(spannableString);
				locationInput.setSelection(spannableString.length());
			}
			locationMode = true;
			break;
		default: break;
		}
	}

	public void changeAccountUser(){
		userNewLabel.setVisibility(View.VISIBLE);
		pswdOldLabel.setVisibility(View.VISIBLE);
		userNewLayout.setVisibility(View.VISIBLE);
		pswdOldLayout.setVisibility(View.VISIBLE);
		// Reuses the old-password row but relabels it, since in this mode it holds the current
		// password for confirming the rename.
		pswdOldLabel.setText(getActivity().getString(R.string.pswd));
		userWithPswd = true;
	}

	public void changeAccountUserForNoPswd(){
		userNewLabel.setVisibility(View.VISIBLE);
		userNewLayout.setVisibility(View.VISIBLE);
		userNoPswd = true;
	}

	public void changeAccountPswd(){
		pswdOldLabel.setVisibility(View.VISIBLE);
		pswdNewLabel.setVisibility(View.VISIBLE);
		pswdConfirmLabel.setVisibility(View.VISIBLE);
		pswdOldLayout.setVisibility(View.VISIBLE);
		pswdNewLayout.setVisibility(View.VISIBLE);
		pswdConfirmLayout.setVisibility(View.VISIBLE);
		pswdChange = true;
	}

	/**
	 * No old-password row is shown, so oldPwd stays null when this mode sends its request.
	 */
	public void changeAccountPswdSet(){
		pswdSetPrompt.setVisibility(View.VISIBLE);
		pswdNewLabel.setVisibility(View.VISIBLE);
		pswdConfirmLabel.setVisibility(View.VISIBLE);
		pswdNewLayout.setVisibility(View.VISIBLE);
		pswdConfirmLayout.setVisibility(View.VISIBLE);
		// The confirm button shows the reset string in this mode instead of its layout text.
		changeView.setText(getActivity().getString(R.string.reset));
		pswdSet = true;
	}

	public void setChangeAccountTitle(String title){
		this.titleView.setText(title);
	}

	/**
	 * Each field gets a SearchTextWatcher tied to its progress bar, a ClearTouchListener and the
	 * shared focus listener. The error string passed here is the field's current value, still null
	 * because no validation has run, and later reassignment of the field does not reach the
	 * listener.
	 */
	private void registerListeners() {
		userNewWatcher = new SearchTextWatcher(getActivity(),userNewInput, userNewProgress);
		userNewInput.addTextChangedListener(userNewWatcher);
		userNewInput.setOnTouchListener(new ClearTouchListener(getActivity(), userNewInput, userNewError,promptView));
		userNewInput.setOnFocusChangeListener(focusListener);

		pswdOldWatcher = new SearchTextWatcher(getActivity(),pswdOldInput,pswdOldProgress);
		pswdOldInput.addTextChangedListener(pswdOldWatcher);
		pswdOldInput.setOnTouchListener(new ClearTouchListener(getActivity(),pswdOldInput, pswdOldError,promptView));
		pswdOldInput.setOnFocusChangeListener(focusListener);

		pswdNewWatcher = new SearchTextWatcher(getActivity(),pswdNewInput, pswdNewProgress);
		pswdNewInput.addTextChangedListener(pswdNewWatcher);
		pswdNewInput.setOnTouchListener(new ClearTouchListener(getActivity(), pswdNewInput, pswdNewError,promptView));
		pswdNewInput.setOnFocusChangeListener(focusListener);

		pswdConfirmWatcher = new SearchTextWatcher(getActivity(),pswdConfirmInput, pswdConfirmProgress);
		pswdConfirmInput.addTextChangedListener(pswdConfirmWatcher);
		pswdConfirmInput.setOnTouchListener(new ClearTouchListener(getActivity(),pswdConfirmInput, pswdConfirmError,promptView));
		pswdConfirmInput.setOnFocusChangeListener(focusListener);

		// Introduction and location are limited by LengthLimitWatcher, using
		// ExtraKeys.IMAGE_WIDTH_LIMIT and ExtraKeys.LIST_PAGE_SIZE as their limits and reporting
		// through the shared prompt.
		introductionInput.addTextChangedListener(new LengthLimitWatcher(getActivity(),introductionInput, ExtraKeys.IMAGE_WIDTH_LIMIT,promptView));
		locationInput.addTextChangedListener(new LengthLimitWatcher(getActivity(),locationInput, ExtraKeys.LIST_PAGE_SIZE,promptView));

		cancelView.setOnClickListener(clickListener);
		changeView.setOnClickListener(clickListener);
	}

	/**
	 * Registered on all four text fields, but only the new-username field has a case; focus
	 * changes on the password fields fall to default and do nothing.
	 */
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			switch (view.getId()) {
			case R.id.et_alert_dialog_account_user_new:
				if (hasFocus) {
					// On focus gain, shows the last username error and calls userNewWatch so the
					// field's listeners carry the current error.
					InputPrompt.showPrompt(getActivity(), userNewInput, userNewError,promptView);
					userNewWatch();
			    } else {
                    // On focus loss, runs validation only if the stored watcher reports handled
                    // and the fragment is still attached, since verifiedUserNew needs getActivity.
                    if (userNewWatcher.isHandled() && !isDetached()) {
                        verifiedUserNew();
                    }
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Single output for all messages: the text is replaced, so a later call overwrites an earlier
	 * one, and TextFadeHelper flashes the view.
	 */
	public void setPrompt(String evt) {
		promptView.setText(evt);
		TextFadeHelper.flashText(getActivity(), promptView);
	}

	/**
	 * Clears the handled flag on the stored watcher and attaches a further, separate watcher and
	 * touch listener; the watcher replaces the one added by the previous call.
	 */
	public void userNewWatch() {
		userNewWatcher.setHandled(false);
		userNewInput.setOnTouchListener(new ClearTouchListener(getActivity(), userNewInput,userNewError,promptView));
		// Removes the watcher from the previous call before adding a new one, so at most one extra
		// watcher is attached at a time; on the first call the field is still null.
		userNewInput.removeTextChangedListener(userNewRearmWatcher);
		userNewRearmWatcher = new SearchTextWatcher(getActivity(),userNewInput,userNewProgress);
		userNewInput.addTextChangedListener(userNewRearmWatcher);
	}

	/**
	 * Cancel just dismisses. Change runs the block for whichever mode flag is set; a break inside
	 * a block leaves the whole switch, skipping everything after it.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_alert_dialog_account_cancle:
					dismiss();
				break;
				case R.id.tv_alert_dialog_account_change:
					if (introductionMode) {
						// The trimmed introduction is sent even when empty, unlike location; on
						// success the value echoed by the server is returned under type 1005.
						final String introduction = introductionInput.getText().toString().trim();
						final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.saving));
						loadingDialog.show(getChildFragmentManager(), "");
						UserApi.setIntroduction(getActivity(), introduction, new DataCallback(){
							@Override
							public void notifyData(Object result) {
								handleResponse((UserJsonTO)result);
							}

							@Override
							public void onRequestFailed(Exception e) {
								// Only the loading dialog is closed on failure, so the edit dialog
								// stays open for another try; exceptions from dismissing are
								// ignored.
								try {
									loadingDialog.dismiss();
								} catch (Exception localException1) {}
							}

							public void handleResponse(UserJsonTO user) {
								try {
									if (user != null) {
										String introduction = user.getIntroduction();
										resultListener.onResult(1005, introduction);
									}
									loadingDialog.dismiss();
									dismiss();
								} catch (Exception localException) {
								}
							}
						});
					}

					if (locationMode) {
						// An empty or all-whitespace location closes the dialog without a request
						// and without calling the result listener.
						if(TextUtils.isEmpty(locationInput.getText().toString().trim())){
							dismiss();
						}else {
							final String location_ = locationInput.getText().toString().trim();
							final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.saving));
							loadingDialog.show(getChildFragmentManager(), "");
							UserApi.setLocation(getActivity(), location_, new DataCallback(){
								@Override
								public void notifyData(Object result) {
									handleResponse((UserJsonTO)result);
								}

								@Override
								public void onRequestFailed(Exception e) {
									try {
										loadingDialog.dismiss();
									} catch (Exception localException1) {}
								}

								public void handleResponse(UserJsonTO user) {
									try {
										if (user != null) {
											String location = user.getLocation();
											resultListener.onResult(1006, location);
										}
										loadingDialog.dismiss();
										dismiss();
									} catch (Exception localException) {
									}
								}
							});

						}
					}

					// Username path, used for modes 1001 and 1002.
					if (userWithPswd || userNoPswd) {
						String oldPwd = null;
						// Validation runs first and shows its own error, so an invalid name is
						// reported even when the password is also missing.
						boolean pass = verifiedUserNew();
						if (userWithPswd && userNewValid) {
							// The password check happens only when the name is valid. For example,
							// a valid name with an empty password field shows the password_null
							// prompt and sends nothing.
							if (TextUtils.isEmpty(pswdOldInput.getText())) {
                                setPrompt(getString(R.string.password_null));
                                // This break also skips userNewWatch at the end of the block.
                                break;
                            } else {
                                oldPwd = pswdOldInput.getText().toString();
                            }
						}

						if (pass) {
							final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.loading_change_username));
							loadingDialog.show(getChildFragmentManager(),"");

							UserApi.updateUserName(getActivity(), userNewInput.getText().toString(), oldPwd, new DataCallback() {
								@Override
								public void notifyData(Object result) {
									handleResponse((UserJsonTO)result);
								}

								@Override
								public void onRequestFailed(Exception e) {
									try {
										loadingDialog.dismiss();
									} catch (Exception localException1) {}
								}

								public void handleResponse(UserJsonTO user) {
									try {
										if (user != null) {
											Map<String,String> messageMap = user.getMessageMap();
                                            // A null or empty message map counts as success.
                                            // Otherwise the dialog stays open and only the loading
                                            // dialog closes.
                                            if (messageMap == null || messageMap.isEmpty()) {
                                                resultListener.onResult(1001, user.getUserName());
                                                loadingDialog.dismiss();
                                                dismiss();
                                            } else {
                                                // Only the first value of the map is shown, turned
                                                // into text by DeviceInfo.getErrorMessage; any other
                                                // entries are ignored.
                                                String key = messageMap.values().iterator().next();
                                                setPrompt(DeviceInfo.getErrorMessage(getActivity(), key));
                                                loadingDialog.dismiss();
                                            }
										}else {
                                            loadingDialog.dismiss();
                                            setPrompt(getString(R.string.server_unavailable));
                                        }
									} catch (Exception localException) {
									}
								}

							});

						}
						// Runs whether or not a request was sent, resetting the username watcher
						// after each attempt.
						userNewWatch();
					}
					// Password path, used for modes 1003 (change) and 1004 (set).
					if (pswdChange || pswdSet) {
						String oldPwd = null;
						// The new password is checked before the old-password, empty and match
						// checks, so its prompt can be replaced. For example, an invalid new
						// password with an empty old field ends showing password_old_null.
						boolean pass = verifiedPswdNew();
						if (pswdChange) {
							if (TextUtils.isEmpty(pswdOldInput.getText())) {
                                setPrompt(getString(R.string.password_old_null));
                                break;
                            } else {
                                oldPwd = pswdOldInput.getText().toString();
                            }
						}

						// Raw text, not trimmed, so spaces count as part of both the new password
						// and the confirmation.
						final String newPwd = pswdNewInput.getText().toString();
						if (TextUtils.isEmpty(newPwd)) {
                            setPrompt(getString(R.string.password_new_null));
                            break;
                        }

						// Exact string comparison with the confirmation field. For example, "abc1"
						// and "abc1 " do not match and nothing is sent.
						if (!newPwd.equals(pswdConfirmInput.getText().toString())) {
                            setPrompt(getString(R.string.pswd_confirm_not_match));
                            break;
                        } else {
                            // If validation failed but the fields match, no request is made and
                            // the prompt from verifiedPswdNew stays.
                            if (pass) {
                                final LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.loading_change_password));
                                loadingDialog.show(getChildFragmentManager(), "");
                                UserApi.changePassword(getActivity(), oldPwd, newPwd, new DataCallback() {
                                    @Override
                                    public void notifyData(Object result) {
                                        handleResponse((UserJsonTO)result);
                                    }

                                    @Override
                                    public void onRequestFailed(Exception e) {
                                        loadingDialog.dismiss();
                                    }

                                    public void handleResponse(UserJsonTO user) {
                                        try {
                                            if (user != null) {
                                                Map<String,String> messageMap = user.getMessageMap();
                                                if (messageMap == null || messageMap.isEmpty()) {
                                                    // On success the caller gets type 1003 and the
                                                    // pswd_set_unshow string, never the password itself,
                                                    // in both change and set modes.
                                                    resultListener.onResult(1003,getString(R.string.pswd_set_unshow));
                                                    loadingDialog.dismiss();
                                                    dismiss();
                                                } else {
                                                    String key = messageMap.values().iterator().next();
                                                    // The key "403" is changed to "404" before the
                                                    // lookup; every other key is passed through
                                                    // unchanged.
                                                    String result = key.equals("403") ? "404" : key;
                                                    setPrompt(DeviceInfo.getErrorMessage(getActivity(), result));
                                                    loadingDialog.dismiss();
                                                }
                                            } else {
                                                loadingDialog.dismiss();
                                                setPrompt(getString(R.string.server_unavailable));
                                            }
                                        } catch (Exception localException) {
                                        }
                                    }
                                });
                            }
                        }
					}
				break;
				default:
				break;
			}
		}
	};

	/**
	 * Public and also called from the focus listener, so it must leave the field in a consistent
	 * state. The progress bar is shown and hidden within this call, and the result icon, tag,
	 * userNewError and userNewValid are all updated together.
	 */
	public boolean verifiedUserNew() {
        userNewProgress.setVisibility(View.VISIBLE);
        userNewInput.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        // An empty field gets the username_null message. Otherwise InputValidator returns an error
        // string, and an empty or null result means the name passed.
        if (TextUtils.isEmpty(userNewInput.getText())) {
            userNewError = getActivity().getString(R.string.username_null);
        } else {
            userNewError = InputValidator.validateUserName(getActivity(), userNewInput.getText().toString());
        }

        if (TextUtils.isEmpty(userNewError)) {
            userNewProgress.setVisibility(View.GONE);
            userNewInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_ok), null);
            // The tag records the result as "prompt_ok" or "prompt" on the view itself, so other
            // code holding the EditText can read it.
            userNewInput.setTag("prompt_ok");
            userNewValid = true;
        } else {
            userNewProgress.setVisibility(View.GONE);
            userNewInput.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.txt_prompt), null);
            setPrompt(userNewError);
            userNewInput.setTag("prompt");
            userNewValid = false;
        }

        return userNewValid;
    }

	/**
	 * Same pattern as verifiedUserNew but with no icon, progress bar or tag. It only sets
	 * pswdNewError and pswdNewValid and shows any error through setPrompt.
	 */
	private boolean verifiedPswdNew(){
		if (TextUtils.isEmpty(pswdNewInput.getText())) {
            pswdNewError = getActivity().getString(R.string.password_new_null);
        } else {
            pswdNewError = InputValidator.validatePassword(getActivity(), pswdNewInput.getText().toString());
        }
        if (TextUtils.isEmpty(pswdNewError)) {
            pswdNewValid = true;
        } else {
            setPrompt(pswdNewError);
            pswdNewValid = false;
        }
		return pswdNewValid;
	}

	/**
	 * Receives the mode code (1001, 1003, 1005 or 1006 in this class) and the new value or
	 * message. It is called only on success, never on failure or cancel.
	 */
	public static abstract interface ResultListener {
		public abstract void onResult(int type, String value);
	}
}
