package com.evrivex.manga.intlnew.custom.recyclerview.enums;

/**
 * State of a paged list screen, shown by PageStateLayout.
 */
public enum PageState {
    /** First load in progress, nothing shown yet. */
    LOADING,
    /** The request answered with no items. */
    EMPTY,
    /** The request failed. */
    ERROR,
    /** A request is running while the content stays visible. */
    REQEUSTING,
    /** Content loaded and shown. */
    SUCCEED
}
