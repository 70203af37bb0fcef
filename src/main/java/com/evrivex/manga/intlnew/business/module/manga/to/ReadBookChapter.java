/*
 * Maps a reading record to the ReadBookChapter table, with each field naming its column through
 * the mapping annotations.
 */
package com.evrivex.manga.intlnew.business.module.manga.to;

import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Alias;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of ReadBookChapter: a chapter the user has read, by book, chapter and book type. Rows
 * are looked up by BOOK_ID, which the table's index covers.
 */
@Table(name = "ReadBookChapter")
public class ReadBookChapter {

    /**
     * No getter is generated for the row id, so outside code can set it but cannot read it through
     * this class.
     */
    @Transient
    @Column(name = "ID")
    @Setter
    private Integer id;
    @Column(name = "BOOK_ID")
    @Alias(name = "BOOK_ID")
    @Getter @Setter
    private String bookID;
    /**
     * Book and chapter ids are kept as strings.
     */
    @Column(name = "CHAPTER_ID")
    @Getter @Setter
    private String chapterID;
    @Column(name = "BOOK_TYPE")
    @Getter @Setter
    private String bookType;

}
