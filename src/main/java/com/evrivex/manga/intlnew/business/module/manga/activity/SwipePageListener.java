/*
 * Turns a fling on a zoomable page image into a page change in CartoonPictureActivity's ViewPager.
 * The gesture method a(...) first checks the image rectangle against the view's content area and
 * returns unless the image sits at the computed edge. It then accepts only mostly horizontal
 * flings longer than 20 px and faster than 100 px/s, and moves one page forward or back within
 * pageUrls. a() reports the enabled flag set through setEnabled, which is false until set.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity;

import android.graphics.RectF;
import android.widget.ImageView;

import java.util.List;

import uk.co.senab.photoview.ICustomAction;

public class SwipePageListener implements ICustomAction {
	private List<String> pageUrls;
	private CartoonPictureActivity activity;
	private int position;
	private boolean enabled;

	public SwipePageListener(List<String> pageUrls, CartoonPictureActivity activity, int position) {
		this.pageUrls = pageUrls;
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void a(float x1, float y1, float x2,
			float y2, float xVelocity, float yVelocity,
			RectF imageRectF, ImageView imageView) {

		// 确定右边界
		if(imageRectF != null){
			// The gesture continues only if the image's left offset equals the width difference.
			// For example, a 1200 px wide image in a 1000 px content area gives rightBounds 200,
			// so paging needs left == -200, which puts the image's right edge on the view's right
			// edge.
			int oldBounds = Math.round(-imageRectF.left);
			int imageWidth = getContentWidth(imageView);
			int rightBounds;
			
			if (imageWidth < imageRectF.width()) {
				rightBounds = Math.round(imageRectF.width() - imageWidth);
			} else if(imageWidth > imageRectF.width()){
				rightBounds =  Math.round(imageWidth - imageRectF.width());
			} else {
				rightBounds = oldBounds;
			}
			
			// Vertically the check applies only when the image is taller than the content area,
			// where the top must sit at minus the height difference. Otherwise newTop equals
			// oldTop and always passes.
			int oldTop = Math.round(-imageRectF.top);
			int imageHeight = getContentHeight(imageView);
			int newTop;
			if (imageHeight < imageRectF.height()) {
				newTop = Math.round(imageRectF.height() - imageHeight);
			} else {
				newTop = oldTop;
			}
			// Any mismatch means the image is still panned inside, so the gesture is left to
			// scrolling and no page change happens.
			if (oldBounds != rightBounds || oldTop != newTop) {
				return;
			}
		}
		
		// check start point and end point, ensure that user want to slide horizontally 
		float y = Math.abs(y2 - y1);
		float x = Math.abs(x2 - x1);
		boolean checkYPoint = true;
		// A steep drag is rejected: dy 90 with dx 20 gives 4.5. With dx 0 the float division gives
		// infinity instead of throwing, so the check also fails.
		if(y/x > 4.0F){
			checkYPoint = false;
		}
		
		// A finger moving left, so that x1 exceeds x2 by more than 20, advances the page. Only the
		// horizontal velocity is tested.
		if (x1 - x2 > 20.0F && checkYPoint &&

				Math.abs(xVelocity) > 100.0F) {
			int next = position + 1;
			// The page stays inside pageUrls, so a forward swipe on the last page does nothing.
			if (next < pageUrls.size())
				activity.viewPager.setCurrentItem(next, true);

		}
		if (x2 - x1 > 20.0F && checkYPoint == true &&

		Math.abs(xVelocity) > 100.0F) {
			int previous = position - 1;
			// The index never drops below page 0, so a back swipe on the first page is ignored.
			if (previous >= 0)
				activity.viewPager.setCurrentItem(previous, true);

		}
	}
	
	/**
	 * Returns 0 for a null view, which leaves the width comparison to the image rectangle alone.
	 */
	private int getContentWidth(ImageView imageView) {
		if (imageView == null) {
			return 0;
		}
		return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
	}
	private int getContentHeight(ImageView imageView) {
		if (imageView == null) {
			return 0;
		}
		return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
	}

	@Override
	public boolean a() {
		return this.enabled;
	}
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

}
