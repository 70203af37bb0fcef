/*
 * Shows a fiction screen: a banner pager used as the header of a list of fiction entries loaded
 * from the network. onCreate builds the views and sends two requests through RetrieveDataService,
 * tagged "1" for the banner and "2" for the list. Each reply comes back through
 * notifyDataSetChanged, and the screen is revealed only after both have answered. If there is no
 * network, a stored failure flag is set or a request fails, a prompt is shown whose refresh button
 * reloads the activity. Tapping a row opens DetailActivity with that entry's id and type.
 */
package com.evrivex.manga.intlnew.business.module.fiction.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.layout.ViewPageRelativeLayout;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.holder.ValueHolder;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.DeviceInfo;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

public class FictionActivity extends BaseActivity {
    private ListView listView;
    private LayoutInflater inflater;
    private ViewPageRelativeLayout viewPagerLayout;
    private List<JsonTO> contentList;
    private FictionAdapter adapter;
    private List<ValueHolder> bannerItems;
    private LinearLayout networkPromptLayout;
    private Button refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initParams must run first because it looks up listView and creates viewPagerLayout.
        // initViewPageLayout then adds the header, and only after that does initListView attach
        // the adapter.
        initParams();
        prepareActionBar();
        initViewPageLayout();
        initListView();
        // The list stays hidden until both replies have arrived in notifyDataSetChanged.
        this.listView.setVisibility(View.GONE);
        retrieveData();
        setSearchResultIndex(1);
        AnalyticsReporter.reportAction(this, "page", "fiction", 1, "read");
    }

    private void retrieveData() {
        // The static BookInfoStore.requestFailed flag shows the prompt and skips both requests
        // even when the network is up.
        if (!NetworkChecker.isNetworkAvailable(this) || BookInfoStore.requestFailed) {
            this.networkPromptLayout.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
        } else {
            // The last argument is the request tag, which comes back as reqIndex. The banner URL
            // has the device parameter appended to its end.
            new RetrieveDataService(this).requestData(
                    "http://service.example/mangaapi/android/common/bigeye/fiction/android/"
                            + DeviceInfo.getDeviceParam(this), "1");
            new RetrieveDataService(this).requestData(
                    "http://service.example/mangaapi/android/fiction/allFiction", "2");
            Log.d("FictionActivity", "FictionActivity init successfull! ");
        }
    }

    private void initParams() {
        this.viewPagerLayout = new ViewPageRelativeLayout(this, "", true);
        this.inflater = LayoutInflater.from(this);
        this.listView = (ListView) this.findViewById(R.id.fictionContentLV);
        this.networkPromptLayout = (LinearLayout) this.findViewById(R.id.default_network_prompt_view);
        this.refreshButton = (Button) this.networkPromptLayout.findViewById(R.id.default_network_prompt_refresh_btn);
        // Both lists start empty, so the adapter reports zero rows until the list reply arrives.
        this.bannerItems = new ArrayList<ValueHolder>();
        this.contentList = new ArrayList<JsonTO>();
        this.refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides the prompt and shows the loading view before handing over to the base
                // class refresh for this activity.
                networkPromptLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                refresh(FictionActivity.this, FictionActivity.class);
            }
        });
    }

    private void prepareActionBar() {
        String title = this.getResources().getString(R.string.mangaFiction);
        this.setupActionBarRightIcon(false, true, true);
        this.setActionTile(title);
        this.setDrawerLockModeUnlocked();
    }

    private void initViewPageLayout() {
        View contentView = this.inflater.inflate(
                R.layout.view_page_content, this.viewPagerLayout, false);
        this.viewPagerLayout.addView(contentView);
        // This first receives the empty banner list, and the real banners are pushed later through
        // updateBanners.
        this.viewPagerLayout.setupContent(contentView, bannerItems);
        this.viewPagerLayout.setUpViewPagerHeight(this.getWindowManager());
        this.listView.addHeaderView(this.viewPagerLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pager after the base class teardown has run.
        this.viewPagerLayout.release();
    }

    private void initListView() {
        this.adapter = new FictionAdapter();
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_fiction;
    }

    @Override
    public void notifyDataSetChanged(JsonTO json, int reqIndex) {
        // selectedIndex is an inherited counter that rises once per reply, whatever its tag. For
        // example, if the list reply arrives first it becomes 1, and the banner reply then makes
        // it 2 and shows the content.
        selectedIndex++;
        if (reqIndex == 1) {
            // The banner reply is turned into holders at once, while the list reply is kept in
            // jsonCache under the key "2" and read back below.
            bannerItems = populateData(json);
        } else {
            jsonCache.put(reqIndex + "", json);
        }
        // show the content once both the banner and the list requests have answered
        if (selectedIndex == 2) {
            this.listView.setVisibility(View.VISIBLE);
            this.networkPromptLayout.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.viewPagerLayout.updateBanners(bannerItems);
            // The adapter reads the contentList field on every call, so pointing it at the
            // children of the list reply and notifying is enough to redraw.
            this.contentList = jsonCache.get("2").getChild();
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns each child of the reply into a ValueHolder, keeping their order. First holds the image
     * URL, second the title and third the view count.
     */
    private List<ValueHolder> populateData(JsonTO json) {
        List<ValueHolder> result = new ArrayList<ValueHolder>();
        ValueHolder holder;
        for (JsonTO children : json.getChild()) {
            holder = new ValueHolder();
            holder.setFirstValue(children.getImageUrl());
            holder.setSecondValue(children.getTitle());
            holder.setThirdValue(children.getViews());
            result.add(holder);
        }
        return result;
    }

    @Override
    public void onRequestFailed(String extra) {
        // Shows the same prompt whichever of the two requests failed.
        this.networkPromptLayout.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back, on key down, goes home instead of closing the screen, and every other key goes to
        // the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            this.goHome();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Draws each row from the outer contentList, with positions counted without the banner header.
     */
    class FictionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contentList.size();
        }

        @Override
        public Object getItem(int position) {
            return contentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is, and a new row is inflated with no parent.
                convertView = inflater.inflate(R.layout.fiction_content_lv_item, null);
            }
            ImageView imageIV = (ImageView) convertView.findViewById(R.id.fictionContentIV);
            TextView topLeftTV = (TextView) convertView.findViewById(R.id.fictionContentTopLeftTV);
            TextView topRightTV = (TextView) convertView.findViewById(R.id.fictionContentTopRightTV);
            TextView middleTV = (TextView) convertView.findViewById(R.id.fictionContentMiddleTV);
            TextView bottomTV = (TextView) convertView.findViewById(R.id.fictionContentBottomTV);
            if (contentList.size() > 0) {
                JsonTO json = contentList.get(position);
                ImageLoaderHelper.getInstance().display(
                        json.getImageUrl(), imageIV, R.drawable.ic_img_loading_book);
                topLeftTV.setText(json.getTitle());
                // The top-right label comes from the first child entry. It is hidden but keeps its
                // space when there are no children. Otherwise it shows "#" plus the position when
                // the position is non-empty, so position "3" shows "#3", and falls back to the
                // child's title.
                if (json.getChild().size() == 0) {
                    topRightTV.setVisibility(View.INVISIBLE);
                } else {
                    topRightTV.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(json.getChild().get(0).getPosition())) {
                        topRightTV.setText(json.getChild().get(0).getTitle());
                    } else {
                        topRightTV.setText("#" + json.getChild().get(0).getPosition());
                    }
                }
                middleTV.setText(json.getSummary());
                // Puts the "related" string resource directly in front of the keyword, with no
                // separator added.
                bottomTV.setText(getString(R.string.related) + json.getKeyword());
            }
            return convertView;
        }

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has the banner as its header, so rows are shifted by one
            if (position < listView.getHeaderViewsCount()) {
                return;
            }
            Bundle extra = new Bundle();
            // Subtracting one maps a list position to a contentList index: tapping position 1
            // opens contentList[0].
            extra.putLong(ExtraKeys.EXTRA_BOOK_ID, contentList.get(position - 1).getId());
            extra.putString(ExtraKeys.EXTRA_TYPE, contentList.get(position - 1).getType());
            extra.putString(ExtraKeys.EXTRA_FROM_MODULE, ExtraKeys.EXTRA_TYPE_FICTION);
            Intent intent = new Intent(FictionActivity.this, DetailActivity.class);
            intent.putExtras(extra);
            startActivity(intent);
        }

    };

}
