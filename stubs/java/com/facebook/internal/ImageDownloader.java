// Stand-in for the Facebook SDK's ImageDownloader (obfuscated members). Facebook is not reachable
// here, so every download answers with an error.
package com.facebook.internal;

import com.facebook.FacebookException;

public class ImageDownloader {
    /** Downloads the picture: the request's callback gets an error response. */
    public static void a(ImageRequest request) {
        if (request.getCallback() != null) {
            request.getCallback().onCompleted(new ImageResponse(request,
                    new FacebookException("Facebook is not available"), null));
        }
    }

    /** Cancels a download; there is nothing in flight. */
    public static boolean b(ImageRequest request) {
        return false;
    }
}
