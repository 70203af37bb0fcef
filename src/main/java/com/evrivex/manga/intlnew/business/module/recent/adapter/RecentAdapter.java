/*
 * Binds a list of RecentTO entries to rows of recent_manga_lv_item, showing a thumbnail, a title
 * and the latest chapter read. Rows are recycled through a ViewHolder kept in each view's tag.
 * Each row's alert button opens an ItemActionDialog for that entry. When the dialog reports an
 * action, the adapter calls its ChangeListener so the owner can reload the data and pass the new
 * list back through setItems.
 */
package com.evrivex.manga.intlnew.business.module.recent.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.dialog.ItemActionDialog;
import com.evrivex.manga.intlnew.business.module.favorites.listener.ChangeListener;
import com.evrivex.manga.intlnew.business.module.recent.to.RecentTO;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends BaseAdapter {
    private List<RecentTO> items;
    private Activity activity;
    private LayoutInflater inflater;
    private ChangeListener dataChangeListener;

    /**
     * Null input becomes an empty list, so getCount returns 0 rather than throwing.
     * notifyDataSetChanged then makes the attached list view redraw from the new items.
     */
    public void setItems(List<RecentTO> items) {
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<RecentTO>();
        }
        notifyDataSetChanged();
    }

    public void setDataChangeListener(ChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    public RecentAdapter(List<RecentTO> items, Activity activity) {
        this.items = items;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once setItems replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only when no recycled view is offered is a row inflated and its child views looked up
        // once and cached in the tag. Recycled rows read the holder back and skip findViewById.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.recent_manga_lv_item, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.recentMangaListItemIV);
            holder.topText = (TextView) convertView.findViewById(R.id.recentMangaItemTop);
            holder.middleText = (TextView) convertView.findViewById(R.id.recentMangaItemMiddle);
            holder.bottomText = (TextView) convertView.findViewById(R.id.recentMangaItemBottom);
            holder.alertButton = (ImageView) convertView.findViewById(R.id.recentsMangaShowAlertDialogIM);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (this.items.size() > 0) {
            // Declared final so the click listener below captures this row's entry.
            final RecentTO recent = this.items.get(position);
            ImageLoaderHelper.getInstance().display(recent.getImageUrl(), holder.thumbnail,
                    R.drawable.ic_img_loading_book);
            holder.topText.setText(recent.getTitle());
            holder.bottomText.setText(recent.getLatestReadedChapter());

            // The listener is set again on every bind. This replaces the one left from the row's
            // previous entry when the view is recycled, so the dialog always opens for the item
            // now shown.
            holder.alertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemActionDialog dialog = new ItemActionDialog(activity, recent);
                    dialog.setCallback(new ItemActionDialog.ActionCallback() {
                        @Override
                        public void onAction() {
                            // With no listener registered, the dialog's action does not change the
                            // list until setItems is called again.
                            if (dataChangeListener != null) {
                                dataChangeListener.onChanged();
                            }
                        }
                    });
                    // These sections are made visible after the dialog is built and before its
                    // callback can fire.
                    dialog.titleDivider.setVisibility(View.VISIBLE);
                    dialog.chaptersView.setVisibility(View.VISIBLE);
                    dialog.chaptersDivider.setVisibility(View.VISIBLE);
                    dialog.clearHistoryView.setVisibility(View.VISIBLE);
                    dialog.recentDeleteView.setVisibility(View.VISIBLE);
                    dialog.deleteDivider.setVisibility(View.VISIBLE);
                }
            });
        }
        return convertView;
    }

    class ViewHolder {
        ImageView thumbnail = null;
        ImageView alertButton = null;
        TextView topText = null;
        TextView middleText = null;
        TextView bottomText = null;
    }
}
