/*
 * Abstract RecyclerView adapter base that holds a ModuleEventHandler callback, null until
 * setCallback is called, and makes subclasses implement replacing (setData) and appending
 * (appendData) items.
 */
package com.evrivex.manga.intlnew.business.base.adapter;

import android.support.v7.widget.RecyclerView;

import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	protected ModuleEventHandler callback;
	
	public void setCallback(ModuleEventHandler callback) {
		this.callback = callback;
	}
	
	public abstract void setData(List<T> items);

	public abstract void appendData(List<T> data);
}
