// Stand-in for the Facebook SDK's ImageRequest: a request for a profile picture.
package com.facebook.internal;

import android.content.Context;
import android.net.Uri;

public class ImageRequest {
    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    private final Uri imageUri;
    private final Callback callback;

    private ImageRequest(Uri imageUri, Callback callback) {
        this.imageUri = imageUri;
        this.callback = callback;
    }

    /** The Graph API address of a user's profile picture in the given size. */
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + userId + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public Callback getCallback() {
        return callback;
    }

    public static class Builder {
        private final Uri imageUri;
        private Callback callback;

        public Builder(Context context, Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Builder setAllowCachedRedirects(boolean allow) {
            // The flag is dropped here. The SDK keeps it and exposes it through
            // isCachedRedirectAllowed.
            return this;
        }

        public Builder setCallerTag(Object callerTag) {
            // The tag is dropped here. The SDK's request returns it from getCallerTag.
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(imageUri, callback);
        }
    }
}
