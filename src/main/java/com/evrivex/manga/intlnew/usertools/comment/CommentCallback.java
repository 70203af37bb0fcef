/*
 * Receives each comment request's outcome: a parsed response or an exception.
 */
package com.evrivex.manga.intlnew.usertools.comment;

import com.evrivex.manga.intlnew.usertools.common.to.CommentJsonTO;

public interface CommentCallback {

    void onSuccess(CommentJsonTO response);

    void onError(Exception exception);
}
