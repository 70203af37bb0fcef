/*
 * A serializable bean sent to and read from the bullet API. email and token name the sender, the
 * book fields and picPosition place the page, and detail with fontColor carry the text and its
 * colour.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A bullet comment on a page (book, chapter, picPosition) as the bullet API sends and takes it;
 * fontColor is a decimal colour value in a string. child holds the bullets of a page.
 */
public class DanmuJsonTO implements Serializable {

    /**
     * Kept fixed so serialized instances still read back.
     */
    private static final long serialVersionUID = -1329517403420367719L;

    @Getter @Setter
    private String email;
    @Getter @Setter
    private String token;
    @Getter @Setter
    private String bookId;
    @Getter @Setter
    private String bookChapterId;
    @Getter @Setter
    private String bookType;
    @Getter @Setter
    private String bookSource;
    @Getter @Setter
    private String picPosition;
    @Getter @Setter
    private String detail;
    @Getter @Setter
    private String fontColor;
    @Getter @Setter
    private List<DanmuJsonTO> child;

}
