/*
 * Serializable holder for one comment's display data: comment id, author name, id and image URL,
 * date, text, praise and reply counts, a praise flag and an anim value. Every field is a String,
 * and each setter stores its argument as given, null included, so any parsing or checking of these
 * values is left to the code that reads them.
 */
package com.evrivex.manga.intlnew.business.module.manga.to;

import java.io.Serializable;

public class DetailComment implements Serializable {

	/**
	 * A fixed version id lets serialized instances still load after fields are added or removed; a
	 * field missing from the stream then reads as null here.
	 */
	private static final long serialVersionUID = 1L;

	private String commentID;

	private String commentUserName;

	private String commentImageUrl;

	private String commentUserId;

	private String commentDate;

	private String commentContext;

	/**
	 * Held as text like every other field, so whoever needs this count as a number must parse it.
	 */
	private String commentPraiseNumber;

	private String commentReplyNumber;

	private String commentPraiseOk;

	private String commentAnim;

	public String getCommentAnim() {
		return commentAnim;
	}

	public void setCommentAnim(String commentAnim) {
		this.commentAnim = commentAnim;
	}

	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public String getCommentUserName() {
		return commentUserName;
	}

	public String getCommentPraiseOk() {
		return commentPraiseOk;
	}

	public void setCommentPraiseOk(String commentPraiseOk) {
		this.commentPraiseOk = commentPraiseOk;
	}

	public void setCommentUserName(String commentUserName) {
		this.commentUserName = commentUserName;
	}

	public String getCommentImageUrl() {
		return commentImageUrl;
	}

	public void setCommentImageUrl(String commentImageUrl) {
		this.commentImageUrl = commentImageUrl;
	}

	public String getCommentUserId() {
		return commentUserId;
	}

	public void setCommentUserId(String commentUserId) {
		this.commentUserId = commentUserId;
	}

	public String getCommentDate() {
		return commentDate;
	}

	public void setCommentDate(String commentDate) {
		this.commentDate = commentDate;
	}

	public String getCommentContext() {
		return commentContext;
	}

	public void setCommentContext(String commentContext) {
		this.commentContext = commentContext;
	}

	public String getCommentPraiseNumber() {
		return commentPraiseNumber;
	}

	public void setCommentPraiseNumber(String commentPraiseNumber) {
		this.commentPraiseNumber = commentPraiseNumber;
	}

	public String getCommentReplyNumber() {
		return commentReplyNumber;
	}

	public void setCommentReplyNumber(String commentReplyNumber) {
		this.commentReplyNumber = commentReplyNumber;
	}

	/**
	 * Prints every field except commentAnim, so two instances that differ only in that field print
	 * the same.
	 */
	@Override
	public String toString() {
		return "DetailComment [commentID=" + commentID + ", commentUserName=" + commentUserName + ", commentImageUrl=" + commentImageUrl
				+ ", commentUserId=" + commentUserId + ", commentDate=" + commentDate + ", commentContext=" + commentContext
				+ ", commentPraiseNumber=" + commentPraiseNumber + ", commentReplyNumber=" + commentReplyNumber + ", commentPraiseOk=" + commentPraiseOk
				+ "]";
	}

}
