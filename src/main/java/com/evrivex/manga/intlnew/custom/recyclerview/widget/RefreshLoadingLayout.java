/*
 * Abstract FrameLayout base for refresh indicators that stores the context and the RecyclerMode,
 * then lets subclasses build their content in setup().
 */
package com.evrivex.manga.intlnew.custom.recyclerview.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.evrivex.manga.intlnew.custom.recyclerview.manager.RecyclerMode;

/**
 * 定制下拉过程中的动画效果
 */
public abstract class RefreshLoadingLayout extends FrameLayout {
    /**
     * 线性插值器【过渡效果】
     */
    static final Interpolator interpolator = new LinearInterpolator();
    /**
     * 上下文
     */
    protected Context context;
    /**
     * 枚举类型【模式】
     */
    protected RecyclerMode mode;

    public RefreshLoadingLayout(Context context, RecyclerMode mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        // setup() runs inside the constructor, before subclass field initializers. A subclass
        // field that setup() assigns must therefore have no initializer, or the initializer would
        // overwrite the assigned value.
        setup();
    }

    protected void setup() {
    };

}
