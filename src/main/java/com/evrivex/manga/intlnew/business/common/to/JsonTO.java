/*
 * Serializable tree node read from the content API, so a book can carry its chapters, and a
 * chapter its pages or text, in one object. Fields marked only @Getter get no setter from Lombok
 * and keep the value that deserialization wrote into them.
 */
package com.evrivex.manga.intlnew.business.common.to;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The content API's JSON node: a book, chapter, source, category, gift or home section, parsed by
 * Gson from the keys of the same names. child holds the nested nodes (chapters of a book, items
 * of a list), mangaContent the page image URLs of a manga chapter and fictionContent the text of a
 * fiction chapter.
 */
public class JsonTO implements Serializable {

    private static final long serialVersionUID = -4400927046146785153L;

    /**
     * Boxed Long, so a node without an id reads null rather than 0.
     */
    @Getter
    private Long id;
    @Getter @Setter
    private String title;
    @Getter @Setter
    private String type;
    @Getter @Setter
    private String author;
    @Getter @Setter
    private String imageUrl;
    @Getter @Setter
    private String summary;
    @Getter @Setter
    private String status;
    @Getter @Setter
    private String keyword;
    @Getter
    private String category;
    @Getter
    private String views;
    @Getter
    private String position;
    @Getter
    private String updateTime;
    @Getter @Setter
    private List<String> mangaContent;
    @Getter
    private String fictionContent;
    @Getter @Setter
    private List<JsonTO> child;

}
