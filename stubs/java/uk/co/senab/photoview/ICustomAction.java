// Stand-in for ICustomAction of the modified PhotoView fork: a fling action on the image.
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.widget.ImageView;

public interface ICustomAction {
    /** A fling from (x1, y1) to (x2, y2) with the given velocities over the shown image rect. */
    void a(float x1, float y1, float x2, float y2, float velocityX, float velocityY,
           RectF displayRect, ImageView view);

    /** Whether the action is on. */
    boolean a();
}
