/*
 * Maps one row of the TBL_CACHED table to seven String fields through the @Table and @Column
 * annotations, on top of whatever BaseTO adds. The class only holds data, with a plain getter and
 * setter for each field, and MangaDatabase lists it among its entity classes.
 */
package com.evrivex.manga.intlnew.business.cache.to;

import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;

@Table(name = "TBL_CACHED")
public class CacheTO extends BaseTO {
    private static final long serialVersionUID = 526087335039797040L;
    @Column(name = "STATUS")
    private String status;
    /**
     * Every column is held as a String, including counts and positions such as VIEWS and POSITION,
     * so any numeric use needs parsing outside this class.
     */
    @Column(name = "VIEWS")
    private String views;
    @Column(name = "MODULE_TYPE")
    private String moduleType;
    @Column(name = "POSITION")
    private String position;
    @Column(name = "FICTION_CONTENT")
    private String fictionContent;
    /**
     * The annotation string gives the column name, not the field name. The LASTED_ spelling has to
     * match the existing table, so renaming the field is harmless but editing the string points at
     * a different column.
     */
    @Column(name = "LASTED_UPDATED_CHAPTER")
    private String lastedUpdatedChapter;
    @Column(name = "LASTED_UPDATED_CHAPTER_POSITION")
    private String lastedUpdatedChapterPosition;

    public String getLastedUpdatedChapterPosition() {
        return lastedUpdatedChapterPosition;
    }

    public void setLastedUpdatedChapterPosition(String lastedUpdatedChapterPosition) {
        this.lastedUpdatedChapterPosition = lastedUpdatedChapterPosition;
    }

    public String getLastedUpdatedChapter() {
        return lastedUpdatedChapter;
    }

    public void setLastedUpdatedChapter(String lastedUpdatedChapter) {
        this.lastedUpdatedChapter = lastedUpdatedChapter;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getFictionContent() {
        return fictionContent;
    }

    public void setFictionContent(String fictionContent) {
        this.fictionContent = fictionContent;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }
}
