/*
 * Wraps a round image view that fills the frame and starts on the avatar drawable. setProfileId
 * builds a picture URL on the Facebook Graph host from the id and passes it to the shared image
 * loader, together with the avatar as the fallback resource.
 */
package com.evrivex.manga.intlnew.custom;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

/**
 * Shows the Facebook profile picture of an account id, with the default avatar until it loads or
 * when it cannot be loaded.
 */
public class ProfilePictureView extends FrameLayout {

    private static final String PICTURE_HOST = "graph.facebook.com";

    private final ImageView imageView;

    public ProfilePictureView(Context context) {
        this(context, null);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new RoundImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.avatar);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setProfileId(String profileId) {
        // Null or empty ids reset the view to the avatar without making any request.
        if (profileId == null || profileId.length() == 0) {
            imageView.setImageResource(R.drawable.avatar);
            return;
        }
        // Before layout both sides are 0, so an early call asks for the "large" preset instead of
        // an exact size.
        int size = Math.max(getWidth(), getHeight());
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(PICTURE_HOST)
                .appendPath(profileId).appendPath("picture");
        if (size > 0) {
            // Both sides get the larger view side, giving a square picture that CENTER_CROP trims
            // to the view.
            builder.appendQueryParameter("width", String.valueOf(size))
                    .appendQueryParameter("height", String.valueOf(size));
        } else {
            builder.appendQueryParameter("type", "large");
        }
        ImageLoaderHelper.getInstance().displayWithFallback(builder.build().toString(), imageView, R.drawable.avatar);
    }
}
