/*
 * Prepares shared state for fragments hosted by a BaseActivity. In onCreate, initParams runs first
 * and stores the host activity as the context, builds a LayoutInflater and opens a MangaDatabase
 * with a null second argument. The host is then cast to BaseActivity, its loading view is shown if
 * present, and the device id is read from that context. notifyDataSetChanged and onRequestFailed
 * are empty hooks for subclasses to override.
 */
package com.evrivex.manga.intlnew.business.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.data.MangaDatabase;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment {
    public LayoutInflater layoutInflater;
    public BaseActivity activity;
    public Map<String, JsonTO> jsonCache = new HashMap<String, JsonTO>();
    public int requestCount = 0;
    protected String deviceId;

    protected MangaDatabase requestManager;
    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getDeviceId below, because that call reads the context field this method
        // fills.
        initParams();
        // Throws ClassCastException if the fragment is attached to any activity that is not a
        // BaseActivity.
        activity = (BaseActivity) getActivity();
        if (activity.loadingView != null) {
            activity.loadingView.setVisibility(View.VISIBLE);
        }
         deviceId = DeviceUtils.getDeviceId(context);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void initParams() {
        context = getActivity();
        layoutInflater = LayoutInflater.from(getActivity());
        requestManager = new MangaDatabase(getActivity(), null);
    }

    /**
     * No-op by default; subclasses override it to take a parsed JsonTO result, with referer
     * telling which request it answers.
     */
    public void notifyDataSetChanged(JsonTO json, int referer) {
    }

    public void onRequestFailed(String reason) {
    }


}
