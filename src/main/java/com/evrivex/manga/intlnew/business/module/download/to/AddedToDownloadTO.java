/*
 * Holds one row of the DownloadChapter table, and each @Column field maps to a column of the same
 * name through the framework's annotations. The id and chapter ID are inherited, because the queue
 * screen calls getId and getChapterID on these objects and neither is declared here. Next to the
 * columns are three fields with no @Column annotation: a content list, a selection flag and a
 * CheckBox reference. Status is kept as a string code; the shown queries treat "3" as finished and
 * "0", "1" and "2" as still queued.
 */
package com.evrivex.manga.intlnew.business.module.download.to;

import android.widget.CheckBox;

import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Alias;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;

import java.util.List;

@Table(name = "DownloadChapter")
public class AddedToDownloadTO extends BaseTO {

    private static final long serialVersionUID = -6414336590926776703L;

    @Column(name="successNumber" ,defaultValue ="varchar(200)" )
    private int successNumber;
    @Column(name="totalNumber" ,defaultValue ="varchar(200)" )
    private int totalNumber=0;
    @Column(name="bookName" ,defaultValue ="varchar(200)" )
    private String bookName;
    @Column(name="chapterNumber",defaultValue ="varchar(200)" )
    private String chapterNumber;
    @Column(name="downloadedNumber",defaultValue ="varchar(200)" )
    private int downloadedNumber;
    @Column(name="status",defaultValue ="varchar(200)" )
    @Alias(name = "status")
    private String status;
    @Column(name="downloadUrl",defaultValue ="varchar(200)" )
    private String downloadUrl;
    @Column(name="rootDir",defaultValue ="varchar(200)" )
    private String rootDir;
    @Column(name="resource",defaultValue ="varchar(200)" )
    private String resource;
    @Column(name="downloadCount",defaultValue ="varchar(100)" )
    private int downloadCount;
    public int getSuccessNumber() {
        return successNumber;
    }

    public void setSuccessNumber(int successNumber) {
        this.successNumber = successNumber;
    }

    public String getRootDir() {
        return rootDir;
    }


    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }


    public String getResource() {
        return resource;
    }


    public void setResource(String resource) {
        this.resource = resource;
    }


    private List<String> mangaContent;
    /**
     * Selection flag; the queue detail screen resets it to false for each chapter it deletes.
     */
    private boolean ischecked = false;

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getChapterNumber() {
        return chapterNumber;
    }

    public void setChapterNumber(String chapterNumber) {
        this.chapterNumber = chapterNumber;
    }


    public int getDownloadedNumber() {
        return downloadedNumber;
    }

    public void setDownloadedNumber(int downloadedNumber) {
        this.downloadedNumber = downloadedNumber;
    }


    /**
     * Named isIschecked because the field itself is called ischecked.
     */
    public boolean isIschecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * A private CheckBox reference, reachable only through getCheckBox and setCheckBox.
     */
    private CheckBox checkBox;

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public List<String> getMangaContent() {
        return mangaContent;
    }

    public void setMangaContent(List<String> mangaContent) {
        this.mangaContent = mangaContent;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }
}
