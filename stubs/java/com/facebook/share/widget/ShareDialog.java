// Stand-in for the Facebook SDK's ShareDialog (obfuscated members). Without the Facebook app a link
// is handed on as an Android ACTION_SEND share; photo sharing is not available.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /** Only links can be shared. */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    /** Shares the link through the Android share sheet. */
    public void a(ShareLinkContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        String text = content.getContentDescription() == null ? "" : content.getContentDescription();
        if (content.getContentUrl() != null) {
            text = text + "\n" + content.getContentUrl();
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The callback hears nothing here. The SDK's dialog reports success or cancel to it.
        activity.startActivity(Intent.createChooser(send, content.getContentTitle()));
    }

    /** Photo sharing is not available: the callback gets an error. */
    public void a(SharePhotoContent content) {
        if (callback != null) {
            callback.onError(new FacebookException("Photo sharing to Facebook is not available"));
        }
    }
}
