/*
 * A getter-only tree that mirrors the reply's nesting, items to snippet to thumbnails and items to
 * contentDetails, so a JSON mapper fills it by field name. The caller walks the getters down from
 * items.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.util.List;

import lombok.Getter;

/**
 * The YouTube Data API videos reply (part snippet, contentDetails), as far as the post editor reads
 * it: the thumbnails and the ISO 8601 duration of the first video.
 */
public class CommunityVideoJsonTo {

    @Getter
    private List<Item> items;

    public static class Item {
        @Getter
        private Snippet snippet;
        @Getter
        private ContentDetails contentDetails;
    }

    public static class Snippet {
        @Getter
        private Thumbnails thumbnails;
    }

    /**
     * A size that the reply leaves out stays null here, so each one is checked before its url is
     * read.
     */
    public static class Thumbnails {
        @Getter
        private Thumbnail medium;
        @Getter
        private Thumbnail high;
        @Getter
        private Thumbnail standard;
        @Getter
        private Thumbnail maxres;
    }

    public static class Thumbnail {
        @Getter
        private String url;
    }

    public static class ContentDetails {
        @Getter
        private String duration;
    }
}
