/*
 * A vertical LinearLayout that shows a TextView limited to a set number of lines plus an image
 * button that toggles between that clipped text and the full text, animating the height change.
 * setText marks a measurement pending; the next onMeasure measures the text without a limit, hides
 * the button if the text fits, and otherwise records the full text height and applies the limit. A
 * click flips the state and runs ExpandCollapseAnimation, which resizes the layout and the
 * TextView's max height together while fading the text back from dimAlpha. The children with ids
 * expandable_text and expand_collapse must be in the inflated layout, since findViews looks them
 * up in onFinishInflate.
 */
package com.evrivex.manga.intlnew.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.StyleableIds;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	private static final int DEFAULT_ANIM_DURATION = 300;
	private static final float DEFAULT_OPACITY_DELTA = 0.7f;
	protected TextView textView;
	protected ImageButton toggleButton;

	/**
	 * Set by setText and cleared by the next onMeasure, so the two-pass measurement runs once per
	 * text change.
	 */
	private boolean measurePending;
	/**
	 * Line limit in the clipped state; 8 when the XML attribute is absent.
	 */
	private int collapsedLines;
	private Drawable expandDrawable;
	private Drawable collapseDrawable;
	private int animationDuration;
	private float dimAlpha;
	/**
	 * True while the text is held to collapsedLines: onMeasure applies the limit only in this
	 * state, and a click into it animates to expandedHeight.
	 */
	private boolean expanded = true;
	private OnExpandStateChangeListener expandStateListener;
	/**
	 * When non-null, onClick stores each new state in this array under position.
	 */
	private SparseBooleanArray expandStates;
	private int position;
	/**
	 * True from a click until the animation ends; onInterceptTouchEvent returns it so touches go
	 * to this layout, not its children, meanwhile.
	 */
	private boolean animating;
	/**
	 * Full unlimited text height including compound padding, recorded in onMeasure when the button
	 * is needed.
	 */
	private int textHeight;
	private int expandedHeight;
	/**
	 * Layout height minus TextView height, i.e. the space taken by the button and padding; the
	 * animation subtracts it to get the TextView's max height.
	 */
	private int extraHeight;

	public interface OnExpandStateChangeListener {
		/**
		 * Called when the expand/collapse animation has been finished
		 *
		 * @param textView
		 *            - TextView being expanded/collapsed
		 * @param isExpanded
		 *            - true if the TextView has been expanded
		 */
		public void onExpandStateChanged(TextView textView, boolean isExpanded);
	}

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Loads styled attributes from XML.
		initAttributes(attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(attrs);
	}

	@Override
	public void setOrientation(int orientation) {
		if (LinearLayout.HORIZONTAL == orientation)
			throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");

		super.setOrientation(orientation);
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing when the text fits, because onMeasure then hides the button.
		if (toggleButton.getVisibility() != View.VISIBLE)
			return;

		expanded = !expanded;
		toggleButton.setImageDrawable(expanded ? expandDrawable
				: collapseDrawable);

		if (expandStates != null)
			expandStates.put(position, expanded);

		animating = true;

		Animation animation;
		if (expanded) {
			animation = new ExpandCollapseAnimation(this, getHeight(),
					expandedHeight);
		} else {
			// Target for the full text is the current height plus the text hidden by the limit:
			// layout 300, text view 200, full text 500 gives 300 + 500 - 200 = 600.
			animation = new ExpandCollapseAnimation(this, getHeight(),
					getHeight() + textHeight - textView.getHeight());
		}
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The text drops to dimAlpha here and applyTransformation fades it back to opaque.
				setViewAlpha(textView, dimAlpha);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				clearAnimation();
				animating = false;

				// The listener receives !expanded, so it gets true after the animation to the full
				// text.
				if (expandStateListener != null)
					expandStateListener.onExpandStateChanged(
							textView, !expanded);
			}
		});

		clearAnimation();
		startAnimation(animation);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While an animation is playing, ignore all touches.
		return animating;
	}

	@Override
	protected void onFinishInflate() {
		findViews();
	}

	/**
	 * Set a TextView's alpha in an API-compatible manner.
	 *
	 * @param alpha
	 *            - value between 0 and 1
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void setViewAlpha(View v, float alpha) {
		// Before API 11 views have no setAlpha, so a zero-length AlphaAnimation with fillAfter
		// holds the alpha instead.
		if (hasHoneycomb()) {
			v.setAlpha(alpha);
		} else {
			AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
			anim.setDuration(0);
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}
	}

	/**
	 * Sets a listener which receives updates about this TextView's expanded/collapsed
	 * state.
	 * @param listener
	 */
	public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
		this.expandStateListener = listener;
	}

	/**
	 * Needs the child views, so it only works after onFinishInflate; the layout hides itself for
	 * empty or null text.
	 */
	public void setText(CharSequence text) {
		measurePending = true;
		textView.setText(text);
		setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	public CharSequence getText() {
		// Returns an empty string before the child views are found.
		return textView == null ? "" : textView.getText();
	}

	private void initAttributes(AttributeSet attrs) {

		// Indexes 0 to 4 are read into the line limit (default 8), duration (300 ms), dim alpha
		// (0.7) and the two button drawables.
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.Styleable.ExpandableTextView);
		collapsedLines = typedArray.getInt(0, 8);
		animationDuration = typedArray.getInt(1, DEFAULT_ANIM_DURATION);
		dimAlpha = typedArray.getFloat(2, DEFAULT_OPACITY_DELTA);
		expandDrawable = typedArray.getDrawable(3);
		collapseDrawable = typedArray.getDrawable(4);

		// if no drawable specified use the built-in ones
		if (expandDrawable == null) {
			expandDrawable = getDrawableCompat(getContext(),
					R.drawable.ic_expand_small_holo_light);
		}
		if (collapseDrawable == null) {
			collapseDrawable = getDrawableCompat(getContext(),
					R.drawable.ic_collapse_small_holo_light);
		}

		// Recycled only after every read, since a TypedArray must not be used after recycle.
		typedArray.recycle();

		// force vertical orientation, since the whole layout will only work like that...
		setOrientation(LinearLayout.VERTICAL);

		// start off GONE until text is set
		setVisibility(View.GONE);
	}

	private void findViews() {
		this.textView = (TextView) findViewById(R.id.expandable_text);
		textView.setOnClickListener(this);
		this.toggleButton = (ImageButton) findViewById(R.id.expand_collapse);
		// The initial image follows expanded, which starts true.
		toggleButton.setImageDrawable(expanded ? expandDrawable
				: collapseDrawable);
		toggleButton.setOnClickListener(this);
	}

	private static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Animation class that resizes the view and fades in the text
	 */
	class ExpandCollapseAnimation extends Animation {
		private final View view;
		private final int startHeight;
		private final int endHeight;

		public ExpandCollapseAnimation(View view, int startHeight, int endHeight) {
			this.view = view;
			this.startHeight = startHeight;
			this.endHeight = endHeight;
			setDuration(animationDuration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
										   Transformation t) {
			// Linear interpolation: start 300, end 600 at time 0.5 gives 450; the TextView gets
			// that minus extraHeight, leaving room for the rest of the layout.
			final int newHeight = (int) (startHeight + (endHeight - startHeight)
					* interpolatedTime);
			textView.setMaxHeight(newHeight - extraHeight);
			// With dimAlpha exactly 1 there is nothing to fade, so the alpha calls are skipped.
			if (Float.compare(dimAlpha, 1.0f) != 0) {
				setViewAlpha(textView,
						dimAlpha + (1.0f - dimAlpha) * interpolatedTime);
			}
			// Changing the layout params height and requesting layout resizes the whole view on
			// each frame.
			view.getLayoutParams().height = newHeight;
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
							   int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	// Uses the theme-aware lookup on Lollipop and newer.
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Drawable getDrawableCompat(Context c, int id) {
		final Resources r = c.getResources();
		if (hasLollipop()) {
			return r.getDrawable(id, c.getTheme());
		} else {
			return r.getDrawable(id);
		}
	}

	private static int getTextHeight(TextView textView) {
		Layout layout = textView.getLayout();
		// The top of the line after the last one equals the full text height; 10 lines of 40 px
		// plus 8 px padding on each side gives 416. Needs a laid-out TextView, so it is called
		// only after a measure.
		int text_height = layout.getLineTop(textView.getLineCount())
				+ textView.getCompoundPaddingTop()
				+ textView.getCompoundPaddingBottom();
		return text_height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures normally unless a text change is pending and the view is shown.
		if (!measurePending || getVisibility() == View.GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			measurePending = false;
			toggleButton.setVisibility(View.GONE);
			// Lifting the limit first lets the next measure report the full line count.
			textView.setMaxLines(Integer.MAX_VALUE);

			// measure to find out if toggle button is needed
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int lines = textView.getLineCount();
			// The button appears only when the limit would hide at least two lines: with the
			// default 8, text of 9 lines shows fully and 10 or more gets the button.
			if (lines <= collapsedLines + 1) {
				toggleButton.setVisibility(View.GONE);
			} else {
				textHeight = getTextHeight(textView);
				if (expanded) {
					textView.setMaxLines(collapsedLines);
				}
				toggleButton.setVisibility(View.VISIBLE);
				// A second measure with the limit applied makes the measured size match the
				// clipped text.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				if (expanded) {
					// extraHeight needs laid-out heights, so it is read after the next layout pass
					// via post.
					textView.post(new Runnable() {
						@Override
						public void run() {
							extraHeight = getHeight() - textView.getHeight();
						}
					});
					// Clipped-state height, reused as the animation target when clicking back into
					// this state.
					expandedHeight = getMeasuredHeight();
				}
			}
		}
	}
}
