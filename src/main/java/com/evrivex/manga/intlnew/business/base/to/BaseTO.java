/*
 * Base of the table objects: each field maps through @Column to one database column, and Lombok
 * generates only the getters and setters marked on each field, so some columns can be read but not
 * set through an accessor, and one can be set but not read.
 */
package com.evrivex.manga.intlnew.business.base.to;

import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Transient;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Columns shared by the book, recent, cache and download tables. The id is the table's
 * auto-increment key (BaseDao takes the Column of the Transient field as the id column); it stays
 * null on new objects so that an insert lets the database assign it.
 */
public class BaseTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized subclasses compatible across builds as long as the
     * fields are.
     */
    private static final long serialVersionUID = 3093540416216829364L;

    /**
     * Boxed Integer, so an object without a key can be told apart from any real key value.
     */
    @Transient
    @Column(name = "ID")
    @Getter @Setter
    private Integer id;
    @Column(name = "WHEN_CREATED")
    @Getter
    private String when_created;
    @Column(name = "WHEN_UPDATED")
    @Getter @Setter
    private String when_updated;
    @Column(name = "TITLE")
    @Getter @Setter
    private String title;
    @Column(name = "BOOK_ID")
    @Getter @Setter
    private String bookID;
    @Column(name = "TYPE")
    @Getter @Setter
    private String type;
    @Column(name = "AUTHOR")
    @Getter @Setter
    private String author;
    @Column(name = "KEYWORD")
    @Getter
    private String keyword;
    @Column(name = "CATEGORY")
    @Setter
    private String category;
    @Column(name = "SUMMARY")
    @Getter @Setter
    private String summary;
    @Column(name = "IMAGE_URL")
    @Getter @Setter
    private String imageUrl;
    @Column(name = "CHAPTER_ID")
    @Getter @Setter
    private String chapterID;
    @Column(name = "UPDATETIME")
    @Getter
    private String updateTime;

}
