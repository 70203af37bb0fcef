/*
 * Static entry point that checks an adapter and a layout manager for null, wraps them in a new
 * RefreshRecyclerAdapterManager and also keeps that manager in a static field.
 */
package com.evrivex.manga.intlnew.custom.recyclerview.manager;

import android.support.v7.widget.RecyclerView;

public class RecyclerViewManager {
	private static final RecyclerViewManager instance = new RecyclerViewManager();
	private static RefreshRecyclerAdapterManager manager; 

	private RecyclerViewManager() {
	}
	
	/**
	 * Each call builds a fresh manager and replaces the stored one. A null argument throws
	 * NullPointerException with a message naming which argument was null.
	 */
	public static RefreshRecyclerAdapterManager create(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
		if (adapter == null) {
			throw new NullPointerException("Couldn't resolve a null object reference of RecyclerView.Adapter");
		}
		if (layoutManager == null) {
			throw new NullPointerException("Couldn't resolve a null object reference of RecyclerView.LayoutManager");
		}
		return createManager(adapter,layoutManager);
	}

	
	private static RefreshRecyclerAdapterManager createManager(RecyclerView.Adapter adapter,RecyclerView.LayoutManager layoutManager){
		manager = new RefreshRecyclerAdapterManager(adapter, layoutManager);
		return manager ;
	}
}
