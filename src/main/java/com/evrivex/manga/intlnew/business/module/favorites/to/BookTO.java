/*
 * Maps one row of the TBL_BOOK table to a Java object, binding each field to a column through
 * @Column. It holds a book's module type, its latest updated chapter and a nested list of child
 * books of the same type, so entries can form a tree. ShelfType groups the string names of the
 * favorites, downloaded and recents shelves.
 */
package com.evrivex.manga.intlnew.business.module.favorites.to;

import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;

import java.util.List;

@Table(name = "TBL_BOOK")
public class BookTO extends BaseTO {
    private static final long serialVersionUID = 6820045190840801884L;

    @Column(name = "MODULE_TYPE")
    private String moduleType;
    @Column(name = "LATEST_UPDATED_CHAPTER")
    private String latestUpdatedChapter;
    /**
     * Each child is itself a BookTO, so the list can nest to any depth, and a null list is left as
     * it is.
     */
    @Column(name = "child")
    private List<BookTO> child;

    public static class ShelfType {
        public static String favorites = "favorites";
        public static String downloaded = "downloaded";
        public static String recents = "recents";
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getLatestUpdatedChapter() {
        return latestUpdatedChapter;
    }

    public void setLatestUpdatedChapter(String latestUpdatedChapter) {
        this.latestUpdatedChapter = latestUpdatedChapter;
    }

    public List<BookTO> getChild() {
        return child;
    }

    public void setChild(List<BookTO> child) {
        this.child = child;
    }

    @Override
    public String toString() {
        // The child list is printed through its own toString, so every nested BookTO is printed
        // recursively inside the brackets.
        return "BookTO [moduleType=" + moduleType + ", latestUpdatedChapter="
                + latestUpdatedChapter + ", child=" + child + "]";
    }

}
