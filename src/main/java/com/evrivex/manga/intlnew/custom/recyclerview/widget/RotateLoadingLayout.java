/*
 * Loading indicator that inflates the footer layout into itself and keeps the inner ll_foot's
 * layout parameters so callers can resize it. It also prepares a looping rotation and loading and
 * complete strings.
 */
package com.evrivex.manga.intlnew.custom.recyclerview.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.custom.recyclerview.manager.RecyclerMode;

/**
 * 下拉、加载时的旋转动画布局
 */
public class RotateLoadingLayout extends RefreshLoadingLayout {

	private LinearLayout footLayout;
	private FrameLayout.LayoutParams footLayoutParams;
	private RotateAnimation rotateAnimation;
	private String loadingText;
	private String completeText;

	public RotateLoadingLayout(Context context, RecyclerMode mode) {
		super(context, mode);
	}

	@Override
	protected void setup() {
		// Inflated with attachToRoot false so the layout keeps its own parameters, then attached
		// by addView at the end of setup.
		View header = LayoutInflater.from(context).inflate(R.layout.item_foot, this, false);
		footLayout = (LinearLayout) header.findViewById(R.id.ll_foot);
		// The cast needs ll_foot's parameters to be FrameLayout.LayoutParams; any other type
		// throws ClassCastException.
		footLayoutParams = (FrameLayout.LayoutParams) footLayout.getLayoutParams();
		loadingText = context.getResources().getString(R.string.loading);
		completeText = context.getResources().getString(R.string.refresh_complete);
		// Two turns about the centre every 1200 ms, one full turn per 600 ms, at a linear rate,
		// restarting forever.
		rotateAnimation = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(interpolator);
		rotateAnimation.setDuration(1200);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		this.addView(header);
	}

	public final void setHeight(int height) {
		footLayoutParams.height = height;
		requestLayout();
	}

	public final void setWidth(int width) {
		footLayoutParams.width = width;
		requestLayout();
	}

	/** 获取内容布局的高度 */
	public final int getContentSize() {
		// Reads the laid-out height, so it returns 0 before the first layout pass.
		return footLayout.getHeight();
	}

}
