/*
 * Receives an async request's result through notifyData, or the failure's exception through
 * onRequestFailed.
 */
package com.evrivex.manga.intlnew.usertools;

public interface DataCallback<T> {

    /**
     * 返回请求结果
     */
    public void notifyData(T value);

    /**
     * 请求失败时回调
     */
    public void onRequestFailed(Exception e);
}
