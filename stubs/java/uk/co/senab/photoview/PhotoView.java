// Stand-in for the modified PhotoView fork's PhotoView: an ImageView that reports taps and flings
// through its PhotoViewAttacher (no zooming). The fork's drag axis and screen size are kept.
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private final PhotoViewAttacher attacher;
    private int dragXY;
    private int screenWidth;
    private int screenHeight;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scale type stays as given; the library's PhotoView switches the view to matrix
        // scaling here.
        attacher = new PhotoViewAttacher(this);
    }

    public void setDragXY(int dragXY) {
        this.dragXY = dragXY;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    public IPhotoView getIPhotoViewImplementation() {
        return attacher;
    }
}
