/*
 * Describes one emoji picker cell: its drawable resource id, text code and drawable name; a blank
 * cell has none of these set.
 */
package com.evrivex.manga.intlnew.business.module.community.to;

import lombok.Getter;
import lombok.Setter;

public class EmojiItem {
	@Getter @Setter
	private int resId;
	@Getter @Setter
	private String code;
	@Setter
	private String drawableName;
}
