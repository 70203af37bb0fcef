/*
 * Serializable group of DetailComment entries labelled by two strings; the getter returns the same
 * list reference the setter stored, so changes through either are shared.
 */
package com.evrivex.manga.intlnew.business.module.manga.to;

import java.io.Serializable;
import java.util.List;

public class DetailCommentList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String commentTAG;

	private String commentListForID;

	/**
	 * Serializing this object also needs the stored list implementation itself to be serializable.
	 */
	private List<DetailComment> commentList;

	public String getCommentTAG() {
		return commentTAG;
	}

	public void setCommentTAG(String commentTAG) {
		this.commentTAG = commentTAG;
	}

	public String getCommentListForID() {
		return commentListForID;
	}

	public void setCommentListForID(String commentListForID) {
		this.commentListForID = commentListForID;
	}

	public List<DetailComment> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<DetailComment> commentList) {
		this.commentList = commentList;
	}

}
