/*
 * Shows one special collection fetched from the URL passed in the launch extras: a one-page header
 * pager with the collection's cover image and summary, followed by a list of the collection's
 * child entries. onCreate builds the header and list, hides the list and starts a
 * RetrieveDataService fetch; notifyDataSetChanged then fills the header, swaps the items field for
 * the response's children, shows the list and sets the title. The inner adapter reads the items
 * field directly, so replacing it and notifying is enough to redraw. Tapping an entry opens
 * DetailActivity with a book id cut from the entry's views string.
 */
package com.evrivex.manga.intlnew.business.module.special.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.common.layout.ViewPageRelativeLayout;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.holder.ValueHolder;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;

import java.util.ArrayList;
import java.util.List;

public class SpecialActivity extends BaseActivity {

    private ListView listView;
    private LayoutInflater inflater;
    private SpecialContentAdapter adapter;

    private Bundle extras;
    private String url;

    /**
     * Child entries shown as rows; the whole list is replaced on each response, not appended to.
     */
    private List<JsonTO> items;
    private ViewPageRelativeLayout headerLayout;

    /**
     * Header pager pages; populateData builds exactly one, holding the image URL as first value
     * and the summary as second.
     */
    private List<ValueHolder> headerItems;

    @Override
    protected int setContentLayout() {
        return R.layout.activity_special;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // initParams must run first: it creates the inflater, list view and header layout the next
        // steps use, and reads url from the extras, so the launching intent must carry extras as
        // SpecialListActivity does.
        initParams();
        prepareActionBar();
        // The header is added before initListView calls setAdapter, an order ListView on older
        // Android versions requires for addHeaderView.
        initViewPageLayout();
        initListView();

        // The list stays hidden until notifyDataSetChanged shows it together with the loaded data.
        listView.setVisibility(View.GONE);
        new RetrieveDataService(this).fetchData(url);

        Log.d("specialActivity", "specialAllContentsUrl init successfull! " + url);
        Log.d("specialActivity", "SpecialActivity init successfull! ");
    }

    private void initParams() {
        headerLayout = new ViewPageRelativeLayout(this, "", true, true);
        inflater = LayoutInflater.from(this);
        listView = (ListView) findViewById(R.id.specialContentLV);
        headerItems = new ArrayList<ValueHolder>();
        items = new ArrayList<JsonTO>();

        extras = getIntent().getExtras();
        url = extras.getString(AppConfig.allContentsKey);
    }

    private void prepareActionBar() {
        setupActionBarRightIcon(true, false, false);
    }


    private void initViewPageLayout() {
        // Inflated with attachToRoot false so the content gets the header's layout params, then
        // added by hand; setupViewPager starts with the still empty headerItems list.
        View viewPageLayout = inflater.inflate(R.layout.view_page_content, headerLayout, false);
        headerLayout.addView(viewPageLayout);
        headerLayout.setupViewPager(viewPageLayout, headerItems);
        headerLayout.setUpViewPagerHeight(getWindowManager());
        listView.addHeaderView(headerLayout);
    }


    private void initListView() {
        adapter = new SpecialContentAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position is shifted by one because of the list header
            if (position < 1) {
                return;
            }
            // Row index is list position minus one, e.g. the first entry, tapped at position 1, is
            // items.get(0).
            JsonTO to = items.get(position - 1);
            String imgUrl = to.getViews();
            // The book id is the text after the last slash of getViews(): a value ending in /4821
            // gives 4821; with no slash lastIndexOf returns -1 and the whole string is parsed, and
            // a non-numeric value makes parseLong throw.
            long bookId = Long.parseLong(imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length()));
            Bundle bundle = new Bundle();
            bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, bookId);
            bundle.putString(ExtraKeys.EXTRA_TYPE, items.get(position - 1).getType());
            Intent intent = new Intent(SpecialActivity.this, DetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        headerLayout.release();
    }

    @Override
    public void notifyDataSetChanged(JsonTO jsonTO, int statusCode) {
        // The header gets a fresh one-element list built from the response's own image and
        // summary.
        headerItems = populateData(jsonTO);
        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        headerLayout.refreshData(headerItems);
        // Replacing the field is enough, since SpecialContentAdapter reads items on every call;
        // the empty list from initParams serves until then.
        items = jsonTO.getChild();
        adapter.notifyDataSetChanged();
        setActionTile(jsonTO.getTitle());
    }

    private List<ValueHolder> populateData(JsonTO jsonTO) {
        List<ValueHolder> items = new ArrayList<ValueHolder>();
        ValueHolder bean1 = new ValueHolder();
        String imgUrlString = jsonTO.getImageUrl();
        // relative image paths are resolved against the file server
        String imgUrl = !imgUrlString.contains("http://") ? "http://b.manga.example/files/" + imgUrlString : imgUrlString;
        bean1.setFirstValue(imgUrl);
        bean1.setSecondValue(jsonTO.getSummary());
        items.add(bean1);

        return items;
    }

    /**
     * Reads the outer items field on every call, so getCount follows whatever list
     * notifyDataSetChanged last assigned.
     */
    class SpecialContentAdapter extends BaseAdapter {
        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, but their three views are looked up again on each call
                // since no holder is stored.
                convertView = inflater.inflate(R.layout.special_content_lv_item, null);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.specialContentIV);
            TextView topLeft    = (TextView) convertView.findViewById(R.id.specialContentTopLeftTV);
            TextView middle     = (TextView) convertView.findViewById(R.id.specialContentMiddleTV);

            if (items.size() > 0) {
                JsonTO jsonTO = items.get(position);
                String imgUrlString = jsonTO.getImageUrl();
                String imgUrl = !imgUrlString.contains("http://") ? "http://b.manga.example/files/" + imgUrlString : imgUrlString;
                ImageLoaderHelper.getInstance().display(imgUrl, imageView, R.drawable.ic_img_loading_book);
                topLeft.setText(jsonTO.getTitle() + " ");
                middle.setText(jsonTO.getSummary() + " ");
            }

            return convertView;
        }
    }

}
