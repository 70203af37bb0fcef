/*
 * Maps rows of TBL_RECENT through the @Table and @Column annotations, adding to BaseTO one text
 * column that holds the latest chapter read.
 */
package com.evrivex.manga.intlnew.business.module.recent.to;

import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;

@Table(name = "TBL_RECENT")
public class RecentTO extends BaseTO {

	private static final long serialVersionUID = 6365408543419396723L;
	
	/**
	 * Kept as a plain String, so the chapter is stored exactly as set; nothing here checks or
	 * parses it.
	 */
	@Column(name = "LATEST_READED_CHAPTER")
	private String latestReadedChapter;
	
	/**
	 * @return the latestReadedChapter
	 */
	public String getLatestReadedChapter() {
		return latestReadedChapter;
	}

	/**
	 * @param latestReadedChapter the latestReadedChapter to set
	 */
	public void setLatestReadedChapter(String latestReadedChapter) {
		this.latestReadedChapter = latestReadedChapter;
	}


}
