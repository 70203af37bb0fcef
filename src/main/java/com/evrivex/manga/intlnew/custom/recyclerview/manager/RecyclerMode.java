package com.evrivex.manga.intlnew.custom.recyclerview.manager;

/**
 * 用于设置RecyclerView模式的枚举类
 */
public enum RecyclerMode {
    /**
     * 什么都不能操作【不能下拉，不能上拉】
     */
    NONE,
    /**
     * 既能下拉也能上拉
     */
    BOTH,
    /**
     * 只能下拉【头部】
     */
    TOP,
    /**
     * 只能上拉【尾部】
     */
    BOTTOM
}
