/*
 * Shows a checklist of genres, each with its title capitalized and a checkbox. The list starts
 * empty and grows through addChildGenres, which appends the child entries of a given item. Ticking
 * or unticking a box writes "1" or an empty string into that genre's status and refreshes the
 * list. Callers read the selection back through getGenres.
 */
package com.evrivex.manga.intlnew.business.module.manga.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;

import java.util.ArrayList;
import java.util.List;

public class GenresAdapter extends BaseAdapter {
    private Context context;
    private List<JsonTO>genres;
    public GenresAdapter(Context context) {
        super();
        this.context = context;
        this.genres = new ArrayList<JsonTO>();
    }

    /**
     * Appends the children of item; calling it twice with the same item lists those genres twice.
     */
    public void addChildGenres(JsonTO item) {
        this.genres.addAll(item.getChild());
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genres_setting, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.item_genres_setting_txt);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_genres_setting_checkbox);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Row data is only bound when the list is not empty.
        if(genres.size()>0){
            final JsonTO genreItem = genres.get(i);
            String title = genreItem.getTitle();
            
            //首字母改为大写
            String t = title.substring(0, 1).toUpperCase();
            // Only the first character is upper-cased, so "action" becomes "Action". An empty
            // title makes substring(0, 1) throw.
            title = t + title.substring(1, title.length());
            
            holder.titleText.setText(title);
            
            holder.checkBox.setOnCheckedChangeListener(null);
            // Only the exact status "1" is checked; a null or any other status is unchecked.
            if("1".equals(genreItem.getStatus())){//是否被选中
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
            // The old listener is cleared before setChecked and the new one set after it, so rebinding a recycled row does not fire the
            // old item's listener with the new state.
            holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking stores "1", and unchecking stores an empty string rather than "0".
                    if(isChecked){
                        genreItem.setStatus("1");
                    }else{
                        genreItem.setStatus("");
                    }
                    // Redraws every row so all rows show the updated statuses.
                    notifyDataSetChanged();
                }
            });

        }
        return convertView;
    }

    class ViewHolder{
        CheckBox checkBox = null;
        TextView titleText = null;
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public Object getItem(int i) {
        return genres.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }
    
    /**
     * Returns the live list, including the statuses changed by the checkboxes.
     */
    public List<JsonTO> getGenres() {
    	return genres;
    }
    
}
