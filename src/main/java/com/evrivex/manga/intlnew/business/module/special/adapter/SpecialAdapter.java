/*
 * Binds a list of JsonTO events to rows showing the summary as title and a loaded image, keeping a
 * ViewHolder in each row's tag so recycled rows skip findViewById. The list is kept by reference,
 * so rows the caller adds appear after notifyDataSetChanged; a null list counts as empty.
 */
package com.evrivex.manga.intlnew.business.module.special.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ViewSizer;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;

import java.util.List;

public class SpecialAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<JsonTO> items;

    public SpecialAdapter(Context context, List<JsonTO> items) {
        this.context = context;
        this.items =items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only delegates to BaseAdapter; callers invoke it after changing the shared list.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() { return items == null? 0 : items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflating against parent without attaching gives the row the list's layout params.
            convertView = inflater.inflate(R.layout.activity_special_list_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.special_list_item_title);
            holder.image = (ImageView) convertView.findViewById(R.id.special_list_item_img);
            convertView.setTag(holder);
        } else { holder = (ViewHolder) convertView.getTag(); }

        // The image height is set on every bind, recycled rows included, through ViewSizer from
        // the screen with the arguments 20 and 2.0.
        ViewSizer.setHeightFromScreen(context, holder.image, 20, 2.0);

        if (items.size() > 0) {
            JsonTO jsonTO = items.get(position);
            holder.title.setText(jsonTO.getSummary());
            // Unlike SpecialActivity, the image URL is passed as is, with the same drawable given
            // twice.
            ImageLoaderHelper.getInstance().display(jsonTO.getImageUrl(), holder.image, R.drawable.ic_img_loading_bigeye,
                    R.drawable.ic_img_loading_bigeye);
        }
        return convertView;
    }

    /**
     * Holds a row's title and image views; created once per inflated row and read back from its
     * tag.
     */
    class ViewHolder {
        TextView title = null;
        ImageView image = null;
    }
}
