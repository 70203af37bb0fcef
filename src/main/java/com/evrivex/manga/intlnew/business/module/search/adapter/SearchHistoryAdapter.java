/*
 * Adapts stored search queries to a RecyclerView list with one row per entry and one trailing
 * "delete all" row, all using the same item layout. The context must be a SearchActivity, since it
 * is cast to one. Row taps call back into that activity to run the search, and deletes go through
 * the adapter's own SearchHistoryDao and update the list in place. getItemCount also drives the
 * activity's history panel, opening it when entries exist and closing it when none remain.
 */
package com.evrivex.manga.intlnew.business.module.search.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.search.activity.SearchActivity;
import com.evrivex.manga.intlnew.framework.database.dao.SearchHistoryDao;
import com.evrivex.manga.intlnew.framework.database.entity.SearchHistoryEntity;

import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.SearchHistoryViewHolder> {

	private Context context;
	private List<SearchHistoryEntity> historyEntries;
	private SearchActivity activity;
	private SearchHistoryDao historyDao;

	public SearchHistoryAdapter(Context context) {
		this.context = context;
		activity = (SearchActivity) context;
		historyDao = new SearchHistoryDao(context);	
	}

	/**
	 * Empties the old list before taking the new one, then refreshes through runOnUiThread so
	 * callers on other threads can use it.
	 */
	public void setHistory(List<SearchHistoryEntity> historyEntries) {
		if (this.historyEntries != null && this.historyEntries.size() > 0) {
			this.historyEntries.clear();
		}
		this.historyEntries = historyEntries;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}

		});
	}

	@Override
	public SearchHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
		return new SearchHistoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final SearchHistoryViewHolder holder, final int position) {
		// The last row is the "delete all" entry
		if (position < getItemCount() - 1) {
			holder.deleteAllView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.contentView.setVisibility(View.VISIBLE);

			final SearchHistoryEntity entity = historyEntries.get(position);
			holder.contentView.setText(entity.getContent());
			holder.contentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.setEditText(entity.getContent());	
				}

			});
			holder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					historyDao.deleteById(entity.getId().intValue());
					// The position captured at bind time is used; after an earlier removal this
					// can be stale until notifyItemRangeChanged rebinds the rows below. The only
					// entry takes the "delete all" row with it.
					notifyItemRangeRemoved(position, historyEntries.size() == 1 ? 2 : 1);
					historyEntries.remove(position);
					// For example, deleting position 1 of three entries leaves a count of 3, so
					// rows 1 and 2 are rebound with their new positions; deleting the only entry
					// leaves a count of 0, which equals position 0, so nothing is rebound.
					if (position != getItemCount()) {
						notifyItemRangeChanged(position, getItemCount() - position);	
					}
				}

			});
		} else {
			holder.deleteView.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.GONE);
			holder.deleteAllView.setVisibility(View.VISIBLE);
		}
		// Set on every row, but its view is visible only on the last row; it clears the database
		// and the list, and the zero count then closes the panel.
		holder.deleteAllView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				historyDao.deleteAll();
				historyEntries.clear();
				notifyDataSetChanged();			
			}
			
		});	
	}

	/**
	 * Has side effects: each call asks the activity to show or hide the history panel. The count
	 * is 0 for a null or empty list, otherwise the entries plus the delete-all row.
	 */
	@Override
	public int getItemCount() {
		int size = 0;
		if (historyEntries == null || historyEntries.size() == 0) {
			activity.hiddenHistoryView();
		} else {
			activity.showHistoryView();			
			size = historyEntries.size() + 1;
		}
		return size;
	}

	/**
	 * Holds the three views of item_search_history; onBindViewHolder toggles their visibility to
	 * make an entry row or the delete-all row.
	 */
	public static class SearchHistoryViewHolder extends RecyclerView.ViewHolder {

		private TextView contentView;
		private ImageView deleteView;
		private TextView deleteAllView;

		public SearchHistoryViewHolder(View itemView) {
			super(itemView);
			contentView = (TextView) itemView.findViewById(R.id.item_search_history_content);
			deleteView = (ImageView) itemView.findViewById(R.id.item_search_history_delete);
			deleteAllView = (TextView) itemView.findViewById(R.id.item_search_history_delete_all);
		}		

	}

}
