/*
 * A FrameLayout that stacks one content view under three lazily built state views (loading, error,
 * empty) and switches their visibility by page state. Every show method goes through updateState,
 * which on first use creates and adds the three state views and then shows those that match the
 * state. Each state view is inflated from a layout id in the static PageStateConfig when one is
 * set, or else from a built-in layout styled by that config's color, icon and text values.
 * topMargin is read only while a state view is being built, so setTopMargin must come before the
 * first show call or click-listener setter. The config values are also copied into this view's
 * saved state and written back on restore.
 */
package com.evrivex.manga.intlnew.helper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.DensityUtil;
import com.evrivex.manga.intlnew.custom.RippleView;
import com.evrivex.manga.intlnew.custom.recyclerview.enums.PageState;

import java.util.ArrayList;

/**
 * PageStateLayout 提供无数据，有数据，加载中，加载失败四种布局切换
 * <p/>
 * 1.pageStateLayout.setEmptyClickListener(OnClickListener onClickListener)设置无数据状态下view的点击事件</p>
 * 2.pageStateLayout.setErrorClickListener(OnClickListener onClickListener)设置加载失败状态下view的点击事件</p>
 * 3.pageStateLayout.setTopMargin(int topMargin)设置所有状态的view顶部所占高度。</p>
 */
public class PageStateLayout extends FrameLayout {

    private View loadingView;
    private View emptyView;
    private View errorView;
    private View contentView;
    private View emptyRippleView;
    private View errorRippleView;
    /**
     * -1 means no top margin: the built-in views then center their content instead of offsetting
     * it from the top.
     */
    private int topMargin = -1;
    /**
     * Kept for inflating the state views; it is assigned after init(), which does not use it.
     */
    private Context context;

    public PageStateLayout(Context context) {
        super(context);
        init();
        this.context = context;
    }

    public PageStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        this.context = context;
    }

    /**
     * Only views built after this call see the new value; views that already exist keep their
     * layout params.
     */
    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    private void init() {
        // The layout fills its parent so each state view, sized match-parent, can cover the whole
        // area.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 显示loading布局
     */
    public void showLoading() {
        updateState(PageState.LOADING);
    }

    /**
     * 显示加载失败布局
     */
    public void showError() {
        updateState(PageState.ERROR);
    }

    /**
     * 显示emptyPageView布局
     */
    public void showEmpty() {
        updateState(PageState.EMPTY);
    }

    /**
     * 显示内容布局
     */
    public void showSucceed() {
        updateState(PageState.SUCCEED);
    }

    /**
     * 显示数据请求过程中的加载布局，同时显示内容布局
     */
    public void showRequesting() {
        updateState(PageState.REQEUSTING);
    }

    /**
     * 转变布局状态
     */
    private void updateState(PageState pageState) {
        // The views are added in the order loading, error, empty, so a later one draws above an
        // earlier one; the content view sits beneath all of them at index 0 (see attachTo).
        if (loadingView == null) {
            loadingView = getLoadingView();
            addView(loadingView);
        }

        if (errorView == null) {
            errorView = getErrorView();
            addView(errorView);
        }

        if (emptyView == null) {
            emptyView = getEmptyView();
            addView(emptyView);
        }

        // Example: REQEUSTING makes the loading view and the content view VISIBLE and the error
        // and empty views GONE, so the spinner shows over content that is already there; SUCCEED
        // shows only the content.
        loadingView.setVisibility((pageState == PageState.LOADING || pageState == PageState.REQEUSTING) ? VISIBLE : GONE);
        errorView.setVisibility(pageState == PageState.ERROR ? VISIBLE : GONE);
        emptyView.setVisibility(pageState == PageState.EMPTY ? VISIBLE : GONE);
        // The content view is null until attachTo is called; until then only the three state views
        // are toggled.
        if (contentView != null) {
            contentView.setVisibility((pageState == PageState.SUCCEED || pageState == PageState.REQEUSTING) ? VISIBLE : GONE);
        }
    }

    /**
     * Config id 0 means "no custom layout", so the built-in one is used. The field is also set
     * here, and updateState assigns the same view again. A custom layout is inflated with no
     * parent, so the root layout params in that file are ignored and addView gives it
     * FrameLayout's defaults.
     */
    private View getLoadingView() {
        if (PageStateConfig.loadingLayoutId == 0) {
            loadingView = createLoadingView();
        } else {
            loadingView = LayoutInflater.from(context).inflate(PageStateConfig.loadingLayoutId, null, false);
        }
        return loadingView;
    }

    private View createLoadingView() {
        View loadingView = LayoutInflater.from(context).inflate(R.layout.page_loading, null, false);
        LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootParams.gravity = android.view.Gravity.CENTER;
        loadingView.setLayoutParams(rootParams);
        ProgressBar progressBar = (ProgressBar) loadingView.findViewById(R.id.layout_process);
        // The bar is a fixed 60-unit square from DensityUtil.dpToPx. When topMargin is set, the
        // bar sits topMargin (through the same helper) below the top and is centered horizontally;
        // otherwise it is centered in the view.
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(DensityUtil.dpToPx(context, 60), DensityUtil.dpToPx(context, 60));
        if (-1 != topMargin) {
            progressBarParams.topMargin = DensityUtil.dpToPx(context, topMargin);
            progressBarParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        } else {
            progressBarParams.gravity = android.view.Gravity.CENTER;
        }
        progressBar.setLayoutParams(progressBarParams);
        return loadingView;
    }

    private View getErrorView() {
        if (PageStateConfig.errorLayoutId == 0) {
            errorView = createErrorView();
        } else {
            errorView = LayoutInflater.from(context).inflate(PageStateConfig.errorLayoutId, null, false);
        }
        return errorView;
    }

    private View createErrorView() {
        View errorView = LayoutInflater.from(context).inflate(R.layout.page_error, null, false);
        LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootParams.gravity = android.view.Gravity.CENTER;
        errorView.setLayoutParams(rootParams);
        RippleView rippleLayout = (RippleView) errorView.findViewById(R.id.ripple_error);
        // The ripple fills the error view. With topMargin set it is pushed down by the converted
        // margin; otherwise it only gets centered gravity.
        LayoutParams rippleLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (-1 != topMargin) {
            rippleLayoutParams.topMargin = DensityUtil.dpToPx(context, topMargin);
        } else {
            rippleLayoutParams.gravity = android.view.Gravity.CENTER;
        }
        rippleLayout.setLayoutParams(rippleLayoutParams);
        // Kept so setErrorClickListener attaches its listener to the ripple and not to the whole
        // error view.
        errorRippleView = rippleLayout;
        // A zero color, icon or empty text in the config means "not configured", so the built-in
        // layout's own value stays.
        if (PageStateConfig.errorRippleColor != 0) {
            rippleLayout.setRippleColor(PageStateConfig.errorRippleColor);
        }

        ImageView imageView = (ImageView) errorView.findViewById(R.id.iv_error);
        if (PageStateConfig.errorIconRes != 0) {
            imageView.setBackgroundResource(PageStateConfig.errorIconRes);
        }

        TextView textView = (TextView) errorView.findViewById(R.id.tv_error);
        if (!TextUtils.isEmpty(PageStateConfig.errorText)) {
            textView.setText(PageStateConfig.errorText);
        }

        return errorView;
    }

    private View getEmptyView() {
        if (PageStateConfig.emptyLayoutId == 0) {
            emptyView = createEmptyView();
        } else {
            emptyView = LayoutInflater.from(context).inflate(PageStateConfig.emptyLayoutId, null, false);
        }
        return emptyView;
    }

    private View createEmptyView() {
        View emptyView = LayoutInflater.from(context).inflate(R.layout.page_empty, null, false);
        LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // When topMargin is set, the offset goes on this root here and again on the ripple below,
        // so the two margins add up.
        if (-1 != topMargin) {
            rootParams.topMargin = DensityUtil.dpToPx(context, topMargin);
        } else {
            rootParams.gravity = android.view.Gravity.CENTER;
        }
        emptyView.setLayoutParams(rootParams);
        RippleView rippleLayout = (RippleView) emptyView.findViewById(R.id.ripple_empty);
        LayoutParams rippleLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (-1 != topMargin) {
            // Here topMargin is used as given, while the root margin above goes through dpToPx.
            rippleLayoutParams.topMargin = topMargin;
        } else {
            rippleLayoutParams.gravity = android.view.Gravity.CENTER;
        }
        rippleLayout.setLayoutParams(rippleLayoutParams);
        // Same role as errorRippleView: it is where setEmptyClickListener attaches its listener.
        emptyRippleView = rippleLayout;
        if (PageStateConfig.emptyRippleColor != 0) {
            rippleLayout.setRippleColor(PageStateConfig.emptyRippleColor);
        }

        ImageView imageView = (ImageView) emptyView.findViewById(R.id.iv_empty);
        if (PageStateConfig.emptyIconRes != 0) {
            imageView.setBackgroundResource(PageStateConfig.emptyIconRes);
        }

        TextView textView = (TextView) emptyView.findViewById(R.id.tv_empty);
        // TextUtils.isEmpty treats null as empty, so a null or "" config text leaves the layout's
        // default text.
        if (!TextUtils.isEmpty(PageStateConfig.emptyText)) {
            textView.setText(PageStateConfig.emptyText);
        }

        return emptyView;
    }

    /**
     * 配置无数据布局的点击事件
     *
     * @see OnClickListener
     */
    public PageStateLayout setEmptyClickListener(OnClickListener onClickListener) {
        // This builds the empty view early so a listener can be set before any show call. A newly
        // added view is VISIBLE by default, so it stays visible over the content until the next
        // updateState hides it.
        if (emptyView == null) {
            emptyView = getEmptyView();
            addView(emptyView);
        }
        emptyRippleView.setOnClickListener(onClickListener);
        // Returns this so the error listener setter can be chained onto it.
        return this;
    }

    /**
     * 配置加载失败布局的点击事件
     *
     * @see OnClickListener
     */
    public PageStateLayout setErrorClickListener(OnClickListener onClickListener) {
        if (errorView == null) {
            errorView = getErrorView();
            addView(errorView);
        }
        errorRippleView.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * 替换内容布局，并将本布局添加到指定的父布局中
     */
    public void attachTo(ViewGroup layout, View contentView) {
        // Any earlier content view is removed first, so only one content view is ever attached.
        if (this.contentView != null) {
            removeView(this.contentView);
        }
        this.contentView = contentView;
        // Index 0 puts the content under the state views, so a visible state view covers it.
        addView(this.contentView, 0);
        // A view can have only one parent, so addView throws IllegalStateException if this layout
        // is already attached when attachTo is called again.
        layout.addView(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // PageStateConfig is static and shared, so this state captures the global config, not
        // anything specific to this instance.
        Parcelable parcelable = super.onSaveInstanceState();
        PageStateSavedState ss = new PageStateSavedState(parcelable);
        ss.loadingLayoutId = PageStateConfig.loadingLayoutId;
        ss.emptyLayoutId = PageStateConfig.emptyLayoutId;
        ss.errorLayoutId = PageStateConfig.errorLayoutId;
        ss.ids = PageStateConfig.ids;
        ss.emptyRippleColor = PageStateConfig.emptyRippleColor;
        ss.emptyIconRes = PageStateConfig.emptyIconRes;
        ss.emptyText = PageStateConfig.emptyText;
        ss.errorRippleColor = PageStateConfig.errorRippleColor;
        ss.errorIconRes = PageStateConfig.errorIconRes;
        ss.errorText = PageStateConfig.errorText;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not ours is passed to the superclass unchanged, and the config is left
        // as it is.
        if (!(state instanceof PageStateSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        PageStateSavedState ss = (PageStateSavedState) state;
        super.onRestoreInstanceState(ss);

        // This overwrites the global config, so every PageStateLayout that builds its state views
        // afterwards uses the restored values.
        PageStateConfig.loadingLayoutId = ss.loadingLayoutId;
        PageStateConfig.emptyLayoutId = ss.emptyLayoutId;
        PageStateConfig.errorLayoutId = ss.errorLayoutId;
        PageStateConfig.ids = ss.ids;
        PageStateConfig.emptyRippleColor = ss.emptyRippleColor;
        PageStateConfig.emptyIconRes = ss.emptyIconRes;
        PageStateConfig.emptyText = ss.emptyText;
        PageStateConfig.errorRippleColor = ss.errorRippleColor;
        PageStateConfig.errorIconRes = ss.errorIconRes;
        PageStateConfig.errorText = ss.errorText;
    }

    static class PageStateSavedState extends BaseSavedState {
        Integer loadingLayoutId;
        Integer errorLayoutId;
        Integer emptyLayoutId;
        ArrayList<Integer> ids;
        Integer emptyRippleColor;
        Integer emptyIconRes;
        String emptyText;
        Integer errorRippleColor;
        Integer errorIconRes;
        String errorText;

        PageStateSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The fields must be read in exactly the order writeToParcel writes them; any change to
         * one method needs the same change in the other.
         */
        private PageStateSavedState(Parcel in) {
            super(in);
            this.loadingLayoutId = in.readInt();
            this.errorLayoutId = in.readInt();
            this.emptyLayoutId = in.readInt();
            this.ids = in.readArrayList(Integer.class.getClassLoader());
            this.emptyRippleColor = in.readInt();
            this.emptyIconRes = in.readInt();
            this.emptyText = in.readString();
            this.errorRippleColor = in.readInt();
            this.errorIconRes = in.readInt();
            this.errorText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // writeInt unboxes each Integer field. These fields are filled from config values that
            // start at 0, so they are not null when onSaveInstanceState builds the state.
            out.writeInt(this.loadingLayoutId);
            out.writeInt(this.errorLayoutId);
            out.writeInt(this.emptyLayoutId);
            out.writeList(this.ids);
            out.writeInt(this.emptyRippleColor);
            out.writeInt(this.emptyIconRes);
            out.writeString(this.emptyText);
            out.writeInt(this.errorRippleColor);
            out.writeInt(this.errorIconRes);
            out.writeString(this.errorText);
        }

        /**
         * Parcel uses this creator to rebuild a saved state from its bytes by calling the private
         * Parcel constructor.
         */
        private static final Parcelable.Creator<PageStateSavedState> CREATOR =
                new Parcelable.Creator<PageStateSavedState>() {
                    public PageStateSavedState createFromParcel(Parcel in) {
                        return new PageStateSavedState(in);
                    }

                    public PageStateSavedState[] newArray(int size) {
                        return new PageStateSavedState[size];
                    }
                };
    }

    /**
     * A global holder of settings for the state views, shared by every PageStateLayout. Each value
     * is read when a state view is built, so a change affects only views built after it. Zero ids,
     * colors and icons and empty texts mean "use the built-in default".
     */
    public static class PageStateConfig {
        private static final PageStateConfig INSTANCE = new PageStateConfig();
        private static Integer loadingLayoutId = 0;
        private static Integer errorLayoutId = 0;
        private static Integer emptyLayoutId = 0;
        private static ArrayList<Integer> ids = new ArrayList<Integer>();
        private static Integer emptyRippleColor = 0;
        private static Integer emptyIconRes = 0;
        private static String emptyText = "";
        private static Integer errorRippleColor = 0;
        private static Integer errorIconRes = 0;
        private static String errorText = "";

        private PageStateConfig() {
        }

        /**
         * 配置无数据时，显示的文字内容
         */
        public static PageStateConfig emptyText(String text) {
            // Returns the single INSTANCE so configuration calls can be chained.
            PageStateConfig.emptyText = text;
            return INSTANCE;
        }
    }

}
