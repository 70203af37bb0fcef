/*
 * Holds one image path with two separate flags, selected and checked, each readable and settable
 * on its own.
 */
package com.evrivex.manga.intlnew.business.module.community.to;

import lombok.Getter;
import lombok.Setter;

public class ImageSelection {
	@Getter @Setter
    private String path;

	@Getter @Setter
    private boolean selected;

    @Getter @Setter
    private boolean checked;
}
