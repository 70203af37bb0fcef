/*
 * State is a selected index plus a pixel scrollOffset. Drags add to scrollOffset directly. A fling
 * drives a Scroller, and computeScroll adds its movement frame by frame. When a touch ends without
 * a fling, or the fling finishes, settle() rounds the offset to whole items, moves selectedIndex,
 * zeroes the offset and notifies the listener. onDraw derives every row's position from those two
 * values alone.
 */
package com.evrivex.manga.intlnew.custom.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Wheel picker: a vertical list of strings with the selected one in the middle band. Dragging or
 * flinging turns the wheel; when it stops it snaps to the nearest item and tells the LoopListener.
 * By default the wheel loops around; setNotLoop() makes it stop at the first and last item. An
 * optional label is drawn to the right of the selected item.
 */
public class LoopView extends View {

    /**
     * Rows the measured height holds. onDraw draws one extra row beyond each edge, so rows sliding
     * in are already visible.
     */
    private static final int VISIBLE_ITEMS = 7;
    private static final float DEFAULT_TEXT_SIZE = 16;
    private static final int DEFAULT_LABEL_TEXT_SIZE = 12;
    private static final int SELECTED_COLOR = 0xff313131;
    private static final int OTHER_COLOR = 0xffafafaf;
    private static final int LINE_COLOR = 0xffd5d5d5;

    private ArrayList<String> items = new ArrayList<String>();
    private LoopListener listener;
    private boolean loop;
    private float textSize;
    private float labelTextSize;
    private String label;
    private int selectedIndex;
    // Distance the wheel has turned from selectedIndex, in pixels; positive shows later items.
    private float scrollOffset;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Scroller position already applied to scrollOffset, so computeScroll adds only the change
     * since the last frame.
     */
    private int lastScrollerY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling. The wheel then settles when the finger lifts, not
                // where the fling would have ended.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous position minus the current one, so dragging upward
                // gives a positive distance and brings later items up.
                scrollBy(distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                // Velocity is negated, so a fling turns the wheel the same way as a drag in that
                // direction.
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -100000, 100000);
                invalidate();
                return true;
            }
        });
        linePaint.setColor(LINE_COLOR);
        applyDefaults();
    }

    /**
     * Back to the default look: looping, default text and label sizes, no label.
     */
    public void applyDefaults() {
        loop = true;
        label = null;
        setTextSize(DEFAULT_TEXT_SIZE);
        setLabelTextSize(DEFAULT_LABEL_TEXT_SIZE);
    }

    public void setListener(LoopListener listener) {
        this.listener = listener;
    }

    public void setNotLoop() {
        loop = false;
        invalidate();
    }

    /** Item text size in sp. */
    public void setTextSize(float size) {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /** Label text size in sp. */
    public void setLabelTextSize(int size) {
        labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setColor(SELECTED_COLOR);
        invalidate();
    }

    public void setArrayList(ArrayList<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        scroller.forceFinished(true);
        scrollOffset = 0;
        // Keeps the earlier selection, clamped to the new list's length.
        setInitPosition(selectedIndex);
    }

    /**
     * Shows the item at the index as selected. An index outside the list is moved to the nearest
     * end, and the listener is told the index actually selected.
     */
    public void setInitPosition(int position) {
        // Position 5 with three items gives 2, and -3 gives 0, and both notify the listener. An
        // in-range index doesn't notify. With an empty list the upper bound is -1, so the index
        // becomes 0 and no call is made.
        int index = Math.max(0, Math.min(position, items.size() - 1));
        selectedIndex = Math.max(0, index);
        scrollOffset = 0;
        invalidate();
        if (index != position && listener != null && !items.isEmpty()) {
            listener.onItemSelected(selectedIndex);
        }
    }

    private float itemHeight() {
        // Each row is twice the text height: 16 sp at density 2 is 32 px text and 64 px rows.
        return textSize * 2f;
    }

    private void scrollBy(float distance) {
        scrollOffset += distance;
        // Without looping, the offset is held between the first item and the last. For example,
        // index 2 of 5 with 64 px rows allows -128 to 128.
        if (!loop && !items.isEmpty()) {
            float min = -selectedIndex * itemHeight();
            float max = (items.size() - 1 - selectedIndex) * itemHeight();
            scrollOffset = Math.max(min, Math.min(max, scrollOffset));
        }
        invalidate();
    }

    private void settle() {
        if (items.isEmpty()) {
            return;
        }
        // Rounds to the nearest item: an offset of 100 with 64 px rows is 1.56 rows, so the wheel
        // moves two items.
        int steps = Math.round(scrollOffset / itemHeight());
        int index = selectedIndex + steps;
        if (loop) {
            // The double modulo keeps negative results in range: index -1 with 5 items gives 4.
            index = ((index % items.size()) + items.size()) % items.size();
        } else {
            index = Math.max(0, Math.min(items.size() - 1, index));
        }
        selectedIndex = index;
        scrollOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onItemSelected(selectedIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so a fling started on ACTION_UP has already set the Scroller
        // running, and settling is left to computeScroll.
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // Goes through scrollBy, so non-looping limits also stop the visible motion of a
            // fling.
            scrollBy(y - lastScrollerY);
            lastScrollerY = y;
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidate();
            }
        } else {
            settle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height fits VISIBLE_ITEMS rows plus padding. resolveSize lets an exact or
        // smaller parent limit override it.
        int height = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);

        // floor splits the offset into whole rows and a remainder in [0, itemHeight), also for
        // negative offsets: with 64 px rows, 80 gives steps 1 and rest 16, and -20 gives steps -1
        // and rest 44.
        int steps = (int) Math.floor(scrollOffset / itemHeight);
        float rest = scrollOffset - steps * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedIndex + steps + i;
            if (loop) {
                index = ((index % items.size()) + items.size()) % items.size();
            } else if (index < 0 || index >= items.size()) {
                continue;
            }
            // With rest 16 and 64 px rows, row 0 sits 16 px above the centre and still counts as
            // selected, while row 1 sits 48 px below.
            float y = centerY + i * itemHeight - rest;
            // Fades by distance from the centre, measured against four rows: two rows away is 0.5,
            // giving alpha 127. Alpha never drops below 51.
            float distance = Math.abs(y - centerY) / (itemHeight * half);
            boolean selected = Math.abs(y - centerY) < itemHeight / 2;
            // setColor resets the alpha, so the alpha must be set after it.
            textPaint.setColor(selected ? SELECTED_COLOR : OTHER_COLOR);
            textPaint.setAlpha((int) (255 * Math.max(0.2f, 1 - distance)));
            String text = items.get(index);
            float textWidth = textPaint.measureText(text);
            float baseline = y - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, centerX - textWidth / 2, baseline, textPaint);
            if (selected && label != null) {
                // The label sits half a label text size to the right of the selected item and
                // shares its baseline.
                canvas.drawText(label, centerX + textWidth / 2 + labelTextSize / 2, baseline, labelPaint);
            }
        }
        textPaint.setAlpha(255);
        textPaint.setColor(Color.BLACK);
    }
}
