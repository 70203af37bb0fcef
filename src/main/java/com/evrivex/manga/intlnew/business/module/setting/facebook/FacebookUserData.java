/*
 * Plain holder for the Facebook user's account, name and email together with the server's
 * validation messages; FacebookProfileLoader fills it when registration fails and
 * FaceBookImproveFragment reads it to prefill and mark its fields.
 */
package com.evrivex.manga.intlnew.business.module.setting.facebook;

public class FacebookUserData {

	private String fbAccount;
	private String userName;
	private String email;
	private String userNameMsg;
	private String emailMsg;
	/**
	 * Holds the general result message that FacebookProfileLoader takes from ResultTO.getResult.
	 */
	private String result;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getFbAccount() {
		return fbAccount;
	}

	public void setFbAccount(String fbAccount) {
		this.fbAccount = fbAccount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserNameMsg() {
		return userNameMsg;
	}

	public void setUserNameMsg(String userNameMsg) {
		this.userNameMsg = userNameMsg;
	}

	public String getEmailMsg() {
		return emailMsg;
	}

	public void setEmailMsg(String emailMsg) {
		this.emailMsg = emailMsg;
	}

}
