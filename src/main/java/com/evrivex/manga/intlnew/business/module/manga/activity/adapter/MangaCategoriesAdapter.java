/*
 * Feeds a grid of manga categories: each cell shows a category image loaded from its URL and the
 * title with its first letter upper-cased, and the image view is squared through ViewSizer on
 * every bind. The list given to the constructor is kept as the same object, so addItems appends to
 * the caller's own list and then asks the grid to redraw.
 */
package com.evrivex.manga.intlnew.business.module.manga.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ViewSizer;

import java.util.List;

/*******************************************************************************
 * 漫画分类Adapter
 ******************************************************************************/
public class MangaCategoriesAdapter extends BaseAdapter {

    private List<JsonTO> items;
    private LayoutInflater inflater;
    private Context context;

    public MangaCategoriesAdapter(Context context, List<JsonTO> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 添加分类数据
     *
     * @param dataList
     */
    public void addItems(List<JsonTO> dataList) {
        // Appends to the list object passed to the constructor; notifyDataSetChanged makes the
        // grid call getCount and getView again.
        items.addAll(dataList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, but its views are still looked up on every bind because
        // no holder is kept in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.manga_categories_gv_item, null);
        }
        ImageView cove = (ImageView) convertView.findViewById(R.id.mangaCategoriesItemIV);
        TextView cape = (TextView) convertView.findViewById(R.id.mangaCategoriesItemTile);
        ViewSizer.setSquareSize(context, cove, 3, 72);
        if (items.size() > 0) {
            JsonTO item = items.get(position);
            ImageLoaderHelper.getInstance().display(item.getImageUrl(), cove, R.drawable.ic_img_loading_categories,
                    R.drawable.ic_img_loading_categories);

            String title = item.getTitle();
            // Upper-cases only the first character, e.g. "romance" becomes "Romance"; the title
            // must be non-null and at least one character long.
            cape.setText(title.substring(0, 1).toUpperCase() + title.substring(1, title.length()));
        }
        return convertView;
    }

}
