// Stand-in for the Facebook SDK's ShareLinkContent (obfuscated builder members): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private final String title;
    private final String description;
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        title = builder.title;
        description = builder.description;
        contentUrl = builder.contentUrl;
    }

    public String getContentTitle() {
        return title;
    }

    public String getContentDescription() {
        return description;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static class Builder {
        private String title;
        private String description;
        private Uri contentUrl;
        private Uri imageUrl;

        /** Title. */
        public Builder b(String title) {
            this.title = title;
            return this;
        }

        /** Description. */
        public Builder a(String description) {
            this.description = description;
            return this;
        }

        /** Link. */
        public Builder a(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        /** Picture. */
        public Builder b(Uri imageUrl) {
            // The picture is kept only on the builder. Unlike the SDK's content, the built link
            // content has no getImageUrl.
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
