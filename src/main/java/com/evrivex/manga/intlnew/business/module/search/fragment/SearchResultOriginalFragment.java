/*
 * Shows search results handed over in the fragment's arguments as a list, and opens the detail
 * screen for a tapped row. If the arguments flag "isFailed", the activity's default text views are
 * shown and no adapter is created. Otherwise the child list of the JsonTO stored under
 * EXTRA_JSON_TO becomes the list's items. The adapter and the click listener both read the
 * fragment's items field directly, so when notifyDataSetChanged assigns a new list, later binds
 * and taps use it.
 */
package com.evrivex.manga.intlnew.business.module.search.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchResultOriginalFragment extends BaseFragment{

    private ListView       resultListView;
    private TextView       noResultView;
    private LayoutInflater inflater;
    private ResultAdapter  adapter;
    private Bundle         argBundle;
    /**
     * Set to an empty list in initParams and afterwards replaced only by non-null lists, so the
     * adapter and the click listener never see null once the view exists.
     */
    private List<JsonTO>   items;
    private JsonTO         result;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.search_result_fragment, null);
        // Uses the activity field inherited from BaseFragment, so it must already be set when the
        // view is created.
        activity.loadingView.setVisibility(View.GONE);
        // Kept so the adapter's getView can inflate rows later.
        this.inflater = inflater;
        initParams(result);
        return result;
    }

    private void initParams(View result) {
        resultListView = (ListView) result.findViewById(R.id.searchResultLV);
        noResultView = (TextView) result.findViewById(R.id.noSearchResultTX);
        this.items = new ArrayList<JsonTO>();
        argBundle = getArguments();

        // With no arguments neither branch runs, so no adapter is attached and a later
        // notifyDataSetChanged only swaps the items list.
        if (argBundle != null) {
            // On the failure path no list adapter is set; the activity's default text takes the
            // place of this fragment's no-result text.
            if (argBundle.getBoolean("isFailed")) {
                this.noResultView.setVisibility(View.GONE);
                activity.defaultTextLayout.setVisibility(View.VISIBLE);
                activity.defaultTextView.setVisibility(View.VISIBLE);
            } else {
                this.result = (JsonTO) argBundle.getSerializable(ExtraKeys.EXTRA_JSON_TO);
                // Only a non-empty child list replaces items; a null result or an empty or null
                // child list keeps the empty list, which makes initListView show the no-result
                // text.
                if (this.result != null && this.result.getChild() != null && this.result.getChild().size() > 0)
                    this.items = this.result.getChild();
                initListView();
            }
        }
    }

    private void initListView() {
        // The adapter is still attached with zero rows, so a later notifyDataSetChanged can fill
        // it.
        if (items == null || items.size() <= 0)
            this.noResultView.setVisibility(View.VISIBLE);

        adapter = new ResultAdapter();
        resultListView.setAdapter(adapter);
        resultListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * arg2 is used directly as an index into items; this holds because the list has no header rows
     * here, so row positions equal list indices.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            Bundle extras = new Bundle();
            // Rows without an id do nothing; the id is unboxed into a long for the extras.
            if (items.get(arg2).getId() != null) {
                extras.putLong(ExtraKeys.EXTRA_BOOK_ID, items.get(arg2).getId());
                extras.putString(ExtraKeys.EXTRA_TYPE, items.get(arg2).getType());
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }
        }
    };

    /**
     * Holds no data of its own: every call reads the enclosing fragment's current items list.
     */
    class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {

            // The row position serves as the item id.
            return arg0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            ResultViewHolder holder;
            // A recycled row reuses the holder stored in its tag, which avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_result_lv_item, null);
                holder = new ResultViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.searchResultItemIV);
                holder.topText = (TextView) convertView.findViewById(R.id.searchResultItemTop);
                holder.middleText = (TextView) convertView.findViewById(R.id.searchResultItemMiddle);
                holder.bottomText = (TextView) convertView.findViewById(R.id.searchResultItemBottom);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }

            if (items.size() > 0) {
                JsonTO item = items.get(arg0);
                ImageLoaderHelper.getInstance().display(item.getImageUrl(), holder.thumbnail, true);
                holder.topText.setText(item.getTitle());
                holder.middleText.setText(item.getAuthor());
                // If the first child exists, the latest-chapter label is followed directly by that
                // child's position. For example, a position of 12 is appended as 12 right after
                // the label text. Without a first child, the label is shown alone.
                if (item.getChild() != null && !item.getChild().isEmpty() && item.getChild().get(0) != null)
                    holder.bottomText.setText(getString(R.string.latest_chapter)
                            + item.getChild().get(0).getPosition());
                else
                    holder.bottomText.setText(getString(R.string.latest_chapter));
            }
            return convertView;
        }
    }

    class ResultViewHolder {

        public ImageView thumbnail = null;
        public TextView  topText   = null;
        public TextView  middleText = null;
        public TextView  bottomText = null;

    }

    @Override
    public void notifyDataSetChanged(JsonTO entry, int button_id) {
        // Replaces the list wholesale; entry must be non-null, and a missing child list becomes an
        // empty list. The adapter exists only on the non-failed path, so it is refreshed only then.
        this.items = entry.getChild() != null ? entry.getChild() : new ArrayList<JsonTO>();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
