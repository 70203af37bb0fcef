// Stand-in for Android-PullToRefresh's PullToRefreshBase (handmark/chrisbanes, partly obfuscated
// members): a frame around a refreshable view that fires a refresh listener on a pull past the
// start or the end of its content, or on setRefreshing().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
    /** How far (in dp) a pull must go before it starts a refresh. */
    private static final int PULL_DISTANCE_DP = 60;

    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    private boolean refreshing;
    private float downPosition;
    private boolean readyAtStart;
    private boolean readyAtEnd;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = a(context, attrs);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Creates the view that is wrapped and refreshed. */
    protected abstract T a(Context context, AttributeSet attrs);

    public abstract Orientation getPullToRefreshScrollDirection();

    /** True when the content shows its start, so a pull from the start may begin. */
    protected abstract boolean d();

    /** True when the content shows its end, so a pull from the end may begin. */
    protected abstract boolean e();

    /** Called when a refresh starts (fromStart) and when it completes; shows or hides indicators. */
    protected void onRefreshStateChanged(boolean refreshing, boolean fromStart) {
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Both listener kinds are kept here, and startRefresh prefers OnRefreshListener. The library
     * clears the other kind whenever one is set.
     */
    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener2 = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            onRefreshStateChanged(false, true);
        }
    }

    /** Starts a refresh from the start (a pull-down), as if the user had pulled. */
    public final void setRefreshing() {
        startRefresh(true);
    }

    private void startRefresh(boolean fromStart) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        onRefreshStateChanged(true, fromStart);
        if (listener != null) {
            listener.onRefresh(this);
        } else if (listener2 != null) {
            if (fromStart) {
                listener2.onPullDownToRefresh(this);
            } else {
                listener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float position = getPullToRefreshScrollDirection() == Orientation.HORIZONTAL
                ? event.getX() : event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPosition = position;
            readyAtStart = d();
            readyAtEnd = e();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing) {
            float pulled = position - downPosition;
            // A fixed 60 dp of raw finger travel is used here, while the library compares the
            // friction-damped pull with the size of its loading header.
            float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
            if (pulled > distance && readyAtStart && mode != Mode.PULL_FROM_END) {
                startRefresh(true);
            } else if (-pulled > distance && readyAtEnd && mode != Mode.PULL_FROM_START) {
                startRefresh(false);
            }
        }
        // Every event still reaches the wrapped view, so it scrolls as usual during a pull. The
        // library intercepts a pull and keeps it from the child.
        return super.dispatchTouchEvent(event);
    }
}
