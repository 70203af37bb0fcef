// Stand-in for PhotoView's IPhotoView (with the fork's setCustomFlingAction).
package uk.co.senab.photoview;

public interface IPhotoView {
    void setCustomFlingAction(ICustomAction action);
}
