/*
 * Runs a self-advancing banner carousel. bindView() finds the pager, dot row and title in an
 * already inflated layout and attaches BannerAdapter. setBigEyeList() swaps the banner list,
 * rebuilds the dots and restarts at page 0; updateBanners, refreshData, setupContent and
 * setupViewPager all end there. One Handler drives the turning with the turnPage Runnable, which
 * queues itself again; startTurning() and the pager's drag state decide when it runs, and
 * release() ends it. bindView() must run before anything shows.
 */
package com.evrivex.manga.intlnew.business.common.layout;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.navigation.UrlRouter;
import com.evrivex.manga.intlnew.business.module.holder.ValueHolder;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner slider holding the view_page_content layout: a pager of banner images, a dot for each
 * banner and the current banner's title. Each ValueHolder gives the image URL (first value), the
 * title (second value) and the link a tap opens (third value, through UrlRouter, only when links
 * may be opened). The banners turn by themselves every few seconds unless the slider is fixed.
 */
public class ViewPageRelativeLayout extends RelativeLayout {

    /**
     * Delay in milliseconds between automatic turns, and before the first turn after each start.
     */
    private static final long TURN_INTERVAL = 4000;

    /**
     * Never null: setBigEyeList swaps a null list for an empty one, so getCount and the size
     * checks need no null test.
     */
    private List<ValueHolder> banners = new ArrayList<ValueHolder>();
    private String defaultTitle = "";
    /**
     * True for the two-argument constructors; it is read at tap time, so setIsOpenManga also
     * changes banners already shown.
     */
    private boolean isOpenManga = true;
    /**
     * False unless the four-argument constructor says otherwise; only startTurning reads it.
     */
    private boolean fixed;

    private ViewPager pager;
    private LinearLayout dotsLayout;
    private TextView titleView;
    private final BannerAdapter adapter = new BannerAdapter();
    private final Handler handler = new Handler();
    /**
     * Turns one page forward and queues itself again, so a single post keeps the carousel moving.
     * The modulo wraps from the last banner to the first: with 3 banners, page 2 goes to (2 + 1) %
     * 3 = 0. With one banner or none it stops without queuing again.
     */
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (pager != null && banners.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % banners.size(), true);
                handler.postDelayed(this, TURN_INTERVAL);
            }
        }
    };

    public ViewPageRelativeLayout(Context context) {
        super(context);
    }

    public ViewPageRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param defaultTitle title shown for a banner that has none
     * @param isOpenManga  whether a tap on a banner opens its link
     */
    public ViewPageRelativeLayout(Context context, String defaultTitle, boolean isOpenManga) {
        this(context, defaultTitle, isOpenManga, false);
    }

    /**
     * @param fixed true keeps the banner still: no automatic page turning
     */
    public ViewPageRelativeLayout(Context context, String defaultTitle, boolean isOpenManga, boolean fixed) {
        super(context);
        // A null title is stored as an empty string, which showPage then shows for banners without
        // a title.
        this.defaultTitle = defaultTitle == null ? "" : defaultTitle;
        this.isOpenManga = isOpenManga;
        this.fixed = fixed;
    }

    public void setIsOpenManga(boolean isOpenManga) {
        this.isOpenManga = isOpenManga;
    }

    /**
     * Binds the inflated view_page_content and shows the banners in it.
     */
    public void bindView(View content, List<ValueHolder> banners) {
        // The three ids must exist in the given content view; otherwise pager is null and
        // setAdapter below throws.
        pager = (ViewPager) content.findViewById(R.id.view_page_pager);
        dotsLayout = (LinearLayout) content.findViewById(R.id.view_page_dots);
        titleView = (TextView) content.findViewById(R.id.view_page_title);
        pager.setAdapter(adapter);
        // Selecting a page, by a swipe or by turnPage, recolours the dots and changes the title.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The user's drag holds the automatic turning until the pager comes to rest.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(turnPage);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Idle also follows each automatic turn. startTurning first removes any
                    // pending turnPage, so the Runnable's own requeue and this call never leave
                    // two turns queued.
                    startTurning();
                }
            }
        });
        // Shows the given list at once, now that the pager exists.
        setBigEyeList(banners);
    }

    public void setupContent(View content, List<ValueHolder> banners) {
        bindView(content, banners);
    }

    public void setupViewPager(View content, List<ValueHolder> banners) {
        bindView(content, banners);
    }

    /**
     * Replaces the banners and starts again at the first one.
     */
    public void setBigEyeList(List<ValueHolder> banners) {
        // When called before bindView, only the list is kept; bindView shows it later.
        this.banners = banners == null ? new ArrayList<ValueHolder>() : banners;
        if (pager == null) {
            return;
        }
        // The adapter reports POSITION_NONE for every page, so this makes the pager rebuild all
        // pages with the new images instead of keeping stale ones.
        adapter.notifyDataSetChanged();
        buildDots();
        // Jumps without animation, then calls showPage directly, because setting the item that is
        // already current does not fire onPageSelected.
        pager.setCurrentItem(0, false);
        showPage(0);
        startTurning();
    }

    public void updateBanners(List<ValueHolder> banners) {
        setBigEyeList(banners);
    }

    public void refreshData(List<ValueHolder> banners) {
        setBigEyeList(banners);
    }

    /**
     * Makes the pager half as high as the screen is wide.
     */
    public void setUpViewPagerHeight(WindowManager windowManager) {
        if (pager == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // For example, a 1080-pixel-wide screen gives a 540-pixel-high pager.
        params.height = metrics.widthPixels / 2;
        pager.setLayoutParams(params);
    }

    /**
     * Stops the automatic turning; called when the screen goes away.
     */
    public void release() {
        handler.removeCallbacks(turnPage);
    }

    private void startTurning() {
        // Clearing first keeps at most one turnPage queued, however often this is called.
        handler.removeCallbacks(turnPage);
        if (!fixed && banners.size() > 1) {
            handler.postDelayed(turnPage, TURN_INTERVAL);
        }
    }

    private void buildDots() {
        dotsLayout.removeAllViews();
        // One banner or none gets no dots; showPage then finds no children to colour.
        if (banners.size() < 2) {
            return;
        }
        // 6 dp in pixels, for example 12 px at density 2, with half of that (6 px) as the margin
        // on each side.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < banners.size(); i++) {
            View dot = new View(getContext());
            // Each dot gets its own ShapeDrawable, so showPage can colour one dot without changing
            // the others.
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            dot.setBackgroundDrawable(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            dotsLayout.addView(dot, params);
        }
    }

    private void showPage(int position) {
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            ShapeDrawable shape = (ShapeDrawable) dotsLayout.getChildAt(i).getBackground();
            // Opaque white marks the current banner and half-transparent white the others;
            // invalidate is needed because changing the Paint alone does not redraw the view.
            shape.getPaint().setColor(i == position ? 0xffffffff : 0x80ffffff);
            dotsLayout.getChildAt(i).invalidate();
        }
        if (titleView != null) {
            // The bounds check covers an empty list: showPage(0) with no banners shows the default
            // title.
            String title = position < banners.size() ? banners.get(position).getSecondValue() : null;
            titleView.setText(TextUtils.isEmpty(title) ? defaultTitle : title);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is recreated after notifyDataSetChanged, so all images load again.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ValueHolder banner = banners.get(position);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The loading drawable fills the page until the image arrives.
            ImageLoaderHelper.getInstance().display(banner.getFirstValue(), imageView, R.drawable.ic_img_loading_bigeye);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOpenManga) {
                        UrlRouter.handleUrl(banner.getThirdValue(), getContext());
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
