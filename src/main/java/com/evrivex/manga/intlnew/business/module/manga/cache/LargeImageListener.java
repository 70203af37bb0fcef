/*
 * Receives whether the latest loaded image counted as long.
 */
package com.evrivex.manga.intlnew.business.module.manga.cache;

/**
 * 大图的加载回调接口
 * <p/>
 */
public interface LargeImageListener {
    public void setLargeImageMode(boolean enable);
}
