/*
 * Reports a posted bullet's result: the parsed reply, or an exception.
 */
package com.evrivex.manga.intlnew.usertools.danmu;

import com.evrivex.manga.intlnew.usertools.common.to.DanmuJsonTO;

public interface BulletCallback {
    void onSuccess(DanmuJsonTO input);
    void onError(Exception exception);
}
