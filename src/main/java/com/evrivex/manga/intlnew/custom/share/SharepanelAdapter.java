/*
 * Supplies share-panel rows to a list or grid: each row is inflated once, its title and icon views
 * are cached in a ViewHolder tag, and on every bind the row gets the item's text and icon plus a
 * title colour chosen from the ShareContent panel mode.
 */
package com.evrivex.manga.intlnew.custom.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;

import java.util.List;

public class SharepanelAdapter extends BaseAdapter{

	private List<SharePanelItem> items;
	private Context context;
    private ShareContent content;
    private LayoutInflater inflater;

	public SharepanelAdapter(Context context, ShareContent content, List<SharePanelItem> items) {
		super();
		this.context = context;
        this.content = content;
        this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null item list shows as an empty panel rather than failing.
		return items != null ? items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already carries its ViewHolder tag, so the findViewById lookups run only
		// when a fresh row is inflated.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.sharepanel_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.share_panel_item_txt);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.share_panel_item_img);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleView.setText(items.get(position).getTitle());

        // Black mode gives white titles; Normal and any other mode fall back to the normal item
        // colour.
        switch (content.getPanelMode()){
            case Normal:
                holder.titleView.setTextColor(context.getResources().getColor(R.color.share_panel_item_normal_color));
                break;
            case Black:
                holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                break;
            default:
                holder.titleView.setTextColor(context.getResources().getColor(R.color.share_panel_item_normal_color));
        }
		holder.iconView.setImageResource(items.get(position).getIconResId());
		
		return convertView;
	}

}
