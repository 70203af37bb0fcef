/*
 * Carries one post's author id, nickname, avatar, time, status and text content; status has only a
 * getter, so nothing shown here ever sets it.
 */
package com.evrivex.manga.intlnew.business.module.community.to;

import lombok.Getter;
import lombok.Setter;

public class PostInfo {
	@Getter @Setter
	private String userId;
	@Setter
	private String nickname;
	@Setter
	private String avatar;
	@Setter
	private String time;
	@Getter
	private int status;
	@Getter @Setter
	private String content;
	
	public String getNickname() {
		return nickname;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getTime() {
		return time;
	}
}
