/*
 * Account settings screen that shows the current user's name, email, password status,
 * linked-device count and avatar, and sends taps to other screens, edit dialogs or logout. onClick
 * serves both the screen's rows and the logout dialog's buttons, because showLogOutDialog
 * registers this activity as their listener. Name and password edits go through
 * ChangeAccountAlertDialog with a mode code chosen by whether a password is stored, and
 * changeResultListener writes the results back into the text views. Avatar changes pass from the
 * picker dialog through onActivityResult, where images are sent to a crop intent whose result
 * returns under the same request code.
 */
package com.evrivex.manga.intlnew.business.module.setting.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.Logger;
import com.evrivex.manga.intlnew.business.util.PreferenceUtil;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.business.common.dialog.ChangeAccountAlertDialog;
import com.evrivex.manga.intlnew.business.util.AvatarPickerDialog;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.setting.dialog.UploadFaceDialog;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;
import com.evrivex.manga.intlnew.usertools.common.entity.UserInfoEntity;
import com.evrivex.manga.intlnew.usertools.account.UserApi;

import java.io.File;

public class AccountSettingActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout introductionLayout, userLayout, linkedDevicesLayout, passwordLayout;
	private TextView userNameText2, passwordText, emailText, linkedDevicesText, logoutText;
	private ChangeAccountAlertDialog changeUserNameDialog, changePasswordDialog;
	/**
	 * Read once in initParams and not reloaded after the edit dialogs report results.
	 */
	private UserInfoEntity userInfo;
	private ImageView avatarImage;
	private Dialog logoutDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		prepareActionBar();
	}

	private void initParams() {
		introductionLayout = (LinearLayout) findViewById(R.id.ll_account_setting_introduction);
		userLayout = (LinearLayout) findViewById(R.id.ll_account_setting_user);
		userNameText2 = (TextView) findViewById(R.id.tv_account_setting_user_show);
		passwordLayout = (LinearLayout) findViewById(R.id.ll_account_setting_pswd);
		passwordText = (TextView) findViewById(R.id.tv_account_setting_pswd_show);
		logoutText = (TextView) findViewById(R.id.tv_account_setting_logout);
		emailText = (TextView) findViewById(R.id.tv_account_setting_email_show);
		linkedDevicesLayout = (LinearLayout) findViewById(R.id.ll_account_setting_linked_devices);
		linkedDevicesText = (TextView) findViewById(R.id.tv_account_setting_linked_devices_show);

		introductionLayout.setOnClickListener(this);
		userLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		logoutText.setOnClickListener(this);
		linkedDevicesLayout.setOnClickListener(this);
		avatarImage = (ImageView) findViewById(R.id.riv_account_setting_avatar_img);

		userInfo = UserApi.getCurrentUser(this);
		// With no current user, none of the text views or the avatar are filled.
		if (userInfo != null) {
			userNameText2.setText(userInfo.getUserName());
			UserApi.loadAvatar(this, userInfo.getImageUrl(), avatarImage);
			emailText.setText(userInfo.getEmail());
			// Only a set or not-set message is shown, never the stored password itself.
			if (TextUtils.isEmpty(userInfo.getPassword())) {
				passwordText.setText(getString(R.string.pswd_set_no));
			} else {
				passwordText.setText(getString(R.string.pswd_set_unshow));
			}
			String count = userInfo.getLoginCount();
			// A null or empty login count is shown as 1.
			count = (TextUtils.isEmpty(count) ? "1" : count);
			linkedDevicesText.setText(getString(R.string.linked_devices_show, count));
		}
	}

	private void prepareActionBar() {
		String title = getResources().getString(R.string.account_setting);
		setupActionBarRightIcon(true, false, false);
		setActionTile(title);
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_account_setting;
	}

	@Override
	public void onClick(View v) {
		// alertDialogNo and alertDialogYes arrive here only from the logout dialog's buttons,
		// which showLogOutDialog wires to this listener.
		switch (v.getId()) {
			case R.id.ll_account_setting_linked_devices:
				startActivity(new Intent(this, LoginDirectionActivity.class));
				break;
			case R.id.ll_account_setting_introduction:
				startActivity(new Intent(this, ProfileDetailActivity.class));
				break;
			case R.id.ll_account_setting_user:
				// Without a network connection the tap does nothing and shows no message.
				if (NetworkChecker.isNetworkAvailable(this))
					showChangeUserNameDialog();
				break;
			case R.id.ll_account_setting_pswd:
				if (NetworkChecker.isNetworkAvailable(this))
					showChangePassWordDialog();
				break;
			case R.id.tv_account_setting_logout:
				showLogOutDialog();
				break;
			case R.id.alertDialogNo:
				// logoutDialog is assigned by showLogOutDialog before these buttons can be tapped.
				if (logoutDialog.isShowing())
					logoutDialog.dismiss();
				break;
			case R.id.alertDialogYes:
				// Logout steps: log out through UserApi, close the dialog, return result code 204
				// to the caller, reset both sync preferences to 0, then finish.
				UserApi.logout(getActivity());
				if (logoutDialog.isShowing())
					logoutDialog.dismiss();
				AccountSettingActivity.this.setResult(204);
				PreferenceUtil.putValue(getActivity(), PrefKeys.KEY_SYNC_DIALOG, 0);
				PreferenceUtil.putValue(getActivity(), PrefKeys.KEY_SYNC_LOGIN, 0);
				finish();
				break;
			default:
				break;
		}
	}

	private void showChangeUserNameDialog() {
		// Mode 1002 is used when no password is stored and 1001 otherwise; changeResultListener
		// writes back only 1001 results.
		if (TextUtils.isEmpty(userInfo.getPassword())) {
			changeUserNameDialog = ChangeAccountAlertDialog.getInstant(getString(R.string.username_change),
					1002, changeResultListener);
		} else {
			changeUserNameDialog = ChangeAccountAlertDialog.getInstant(getString(R.string.username_change),
					1001, changeResultListener);

		}
		changeUserNameDialog.show(getSupportFragmentManager(), "");
	}

	private void showChangePassWordDialog() {
		// With no stored password the dialog uses the set title and mode 1004; otherwise it uses
		// the change title and mode 1003, and only 1003 results update passwordText.
		if (TextUtils.isEmpty(userInfo.getPassword())) {
			changePasswordDialog = ChangeAccountAlertDialog.getInstant(getString(R.string.password_set),
					1004, changeResultListener);
		} else {
			changePasswordDialog = ChangeAccountAlertDialog.getInstant(getString(R.string.password_change),
					1003, changeResultListener);
		}
		changePasswordDialog.show(getSupportFragmentManager(), "");
	}

	private void showLogOutDialog() {
		// Each tap builds a new dialog and replaces the logoutDialog reference.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);

		TextView logout_title = (TextView) dialogView.findViewById(R.id.alertDialogTitle);
		TextView logout_content = (TextView) dialogView.findViewById(R.id.alertDialogcontent);
		TextView logout_no = (TextView) dialogView.findViewById(R.id.alertDialogNo);
		TextView logout_yes = (TextView) dialogView.findViewById(R.id.alertDialogYes);
		logout_title.setText(getString(R.string.logout));
		logout_content.setText(getString(R.string.logout_confirm));
		logout_no.setText(getString(R.string.no));
		logout_yes.setText(getString(R.string.dialogPositiveButton));
		logout_no.setOnClickListener(this);
		logout_yes.setOnClickListener(this);
		logoutDialog = new Dialog(this, R.style.dialog);
		logoutDialog.setContentView(dialogView);
		logoutDialog.show();
		// Touches outside the dialog do not close it, so the user must choose one of the two
		// buttons or press back.
		logoutDialog.setCanceledOnTouchOutside(false);
	}

	@SuppressWarnings("deprecation")
	public void onSelectPhotoClicked(View v) {
		if (NetworkChecker.isNetworkAvailable(this)) {
			AvatarPickerDialog setAvatarBottomDialog = new AvatarPickerDialog(this, "0",
					new ModuleEventHandler() {

						@Override
						public void handleEvent(int eventKey, Object... paramVarArgs) {
							switch (eventKey) {
							case 1001:
								AvatarPickerDialog.takePhoto(AccountSettingActivity.this);
								break;
							case 1002:
								AvatarPickerDialog.selectPhoto(AccountSettingActivity.this);
								break;
							default:
								break;
							}
						}
					});
			setAvatarBottomDialog.show();
		}

	}

	private ChangeAccountAlertDialog.ResultListener changeResultListener = new ChangeAccountAlertDialog.ResultListener() {

		@Override
		public void onResult(int dialogformid, String responseStr) {
			switch (dialogformid) {
				case 1001:
					userNameText2.setText(responseStr);
					break;
				case 1003:
					passwordText.setText(responseStr);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the photo path kept in the "path" preferences file into the saved state.
		// onActivityResult reads the path from the preferences again, not from this bundle.
		SharedPreferences sp = getSharedPreferences("path", Context.MODE_PRIVATE);
		String path = sp.getString("path", "");
		if (outState != null) {
			outState.putString("path", path);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// A single-column projection used to resolve a picked image's content uri to a file path.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 3023: {
					SharedPreferences sp = getSharedPreferences("path", Context.MODE_PRIVATE);
					String path = sp.getString("path", "");
					File camera_file = new File(path);
					// If no file exists at the saved path, nothing happens.
					if (camera_file.exists()) {
						Intent intent = AvatarPickerDialog.getCropIntent(AvatarPickerDialog.shareableUri(this, camera_file));
						// The crop result comes back under 4566 and is handled by the case below.
						startActivityForResult(intent, 4566);
					}
					break;
				}
				// cropped bitmap, or the uri of a picked image
				case 4566:
					// A bitmap in the "data" extra is checked first. Failing that, the uri is
					// resolved to a file and sent to crop again under the same code, so a picked
					// image passes through this case twice.
					final Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
					Uri uri = data.getData();
					if (bitmap != null) {
						avatarImage.setImageBitmap(bitmap);
						UploadFaceDialog dialog = new UploadFaceDialog();
						dialog.setFaceDrawable(getFaceDrawable());
						dialog.show(getSupportFragmentManager(), "");
					} else if (uri != null) {
						try {
							cursor = getContentResolver().query(uri, proj, null, null, null);
							// An empty cursor leaves the avatar unchanged and shows no message.
							if (cursor != null && cursor.moveToFirst()) {
								int columnIndex = cursor.getColumnIndex(proj[0]);
								String imagePath = cursor.getString(columnIndex);
								File file = new File(imagePath);
								if (file.exists()) {
									Intent intent = AvatarPickerDialog.getCropIntent(AvatarPickerDialog.shareableUri(this, file));
									startActivityForResult(intent, 4566);
								} else {
									ToastUtils.showToast(
											this,
											"Image not found");
								}
							}
						} catch (Exception e) {
							// Any exception during the lookup is dropped. The cursor is set to
							// null after closing so the finally block does not close it a second
							// time.
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
						} finally {
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
						}
					}
					break;
			default:
				Logger.debug("default");
				break;
			}
		}
	}

	/**
	 * Returns the avatar's current drawable, or null when the avatar view has not been looked up
	 * yet.
	 */
	public Drawable getFaceDrawable() {
		Drawable faceDrawable = null;
		if (avatarImage == null) {
			return faceDrawable;
		} else

			faceDrawable = avatarImage.getDrawable();
		return faceDrawable;
	}
}
