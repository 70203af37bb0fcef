/*
 * Hot-comments list for a book: type 1 selects fetchHotComments.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

/**
 * 漫画详情评论列表(热评)
 */
public class DetailCommentHotFragment extends DetailCommentFragment {
	@Override
	public int getCommentType() {
		return 1;
	}
}
