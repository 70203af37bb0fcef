/*
 * Maps TBL_SEARCH_HISTORY rows to objects; content can be read and written, while date has only a
 * setter.
 */
package com.evrivex.manga.intlnew.framework.database.entity;

import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * One search term the user entered, with the date it was last searched; SearchHistoryDao lists
 * them newest first by date.
 */
@Table(name = "TBL_SEARCH_HISTORY")
public class SearchHistoryEntity {

    /**
     * Column together with Transient marks the auto-increment key that TableCreator makes; there
     * is no setter for it here.
     */
    @Transient
    @Column(name = "ID")
    @Getter
    private Integer id;
    @Column(name = "content")
    @Getter @Setter
    private String content;
    @Column(name = "date")
    @Setter
    private String date;

}
