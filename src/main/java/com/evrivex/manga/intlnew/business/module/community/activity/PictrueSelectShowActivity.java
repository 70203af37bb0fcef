/*
 * Opens a swipeable picture viewer. onCreate reads the URL list from the Intent, adds a ViewPager
 * to the frame and jumps to a clamped start page. PictureAdapter builds each page when the pager
 * asks for it and removes it when the pager drops it. Both the page listener and the first call go
 * through showPosition, so the title follows the visible page.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.WebViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer for the pictures of a topic or reply: pages through the "List" image URLs,
 * starting at the index given as "ID". GIFs play in a WebView, other pictures show in an
 * ImageView; the title shows the position, e.g. "2/5".
 */
public class PictrueSelectShowActivity extends BaseActivity {
	/**
	 * Never null after onCreate, because the adapter and the title read it without checks.
	 */
	private List<String> imageUrls;

	@Override
	protected int setContentLayout() {
		return R.layout.layout_frame;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra becomes an empty list, which gives zero pages and an empty title instead
		// of a crash.
		imageUrls = (List<String>) getIntent().getSerializableExtra("List");
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}
		setupActionBarRightIcon(true, false, false);

		ViewPager pager = new ViewPager(this);
		((FrameLayout) findViewById(R.id.frame)).addView(pager, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pager.setAdapter(new PictureAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition(position);
			}
		});
		// The id of the tapped view is its index in the list.
		int start = Math.max(0, Math.min(getIntent().getIntExtra("ID", 0), imageUrls.size() - 1));
		// The clamp above keeps ID in range: with 5 URLs an ID of 7 gives 4, and with an empty
		// list min gives -1 and max lifts it to 0.
		pager.setCurrentItem(start);
		// When start is 0 the pager is already on that page and onPageSelected does not fire, so
		// the title is set here directly.
		showPosition(start);
	}

	private void showPosition(int position) {
		// Positions are zero-based, so index 1 of 5 URLs shows 2/5.
		setActionTile(imageUrls.isEmpty() ? "" : (position + 1) + "/" + imageUrls.size());
	}

	class PictureAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String url = imageUrls.get(position);
			View page;
			// This matches .gif anywhere in the URL, not only at its end.
			if (url.contains(".gif")) {
				WebView webView = new WebView(PictrueSelectShowActivity.this);
				WebViewUtils.loadCartoonPicture(PictrueSelectShowActivity.this, webView, url);
				page = webView;
			} else {
				ImageView imageView = new ImageView(PictrueSelectShowActivity.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageLoaderHelper.getInstance().display(url, imageView, R.drawable.ic_img_loading_bigeye,
						R.drawable.ic_no_image);
				page = imageView;
			}
			container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// The view is removed from the container first, so a WebView is never destroyed while
			// still attached.
			if (object instanceof WebView) {
				((WebView) object).destroy();
			}
		}
	}
}
