/*
 * Newest-comments list for a book: type 0 selects fetchCommentsByPage.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

/**
 * 漫画详情评论列表(最新)
 */
public class DetailCommentNewFragment extends DetailCommentFragment {

	@Override
	public int getCommentType() {
		return 0;
	}
}
