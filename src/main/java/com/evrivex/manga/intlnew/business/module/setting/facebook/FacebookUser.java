/*
 * Turns the JSON text of a Graph "/me" answer into a name, first name, last name and email, which
 * stay read-only afterwards.
 */
package com.evrivex.manga.intlnew.business.module.setting.facebook;

import org.json.JSONObject;

/**
 * The Facebook user of the Graph "/me" answer.
 */
public class FacebookUser {

	private String name;
	private String firstName;
	private String lastName;
	private String email;

	/** Null when the text is not a JSON object. */
	public static FacebookUser parse(String json) {
		try {
			JSONObject object = new JSONObject(json);
			FacebookUser user = new FacebookUser();
			// The null fallback leaves a field null when its key is absent, so callers must check
			// each getter.
			user.name = object.optString("name", null);
			user.firstName = object.optString("first_name", null);
			user.lastName = object.optString("last_name", null);
			user.email = object.optString("email", null);
			return user;
		} catch (Exception e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}
}
