/*
 * Plain holder for a queue row's progress, title and subtitle, with getters and setters and no
 * validation.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.item;

public class QueueItem {

    private int progress;
    private String title, subtitle;

    /**
     * @return the progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @param progress the progress to set
     */
    public void setProgress(int progress) {
        // Stores any int as given, and nothing keeps it within a 0 to 100 range.
        this.progress = progress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

}
