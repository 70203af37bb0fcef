/*
 * Shows the pictures of one album in a grid for multi-selection, limited by the "number" extra.
 * Pictures whose paths are in the list stored under AppConfig.pictureMaxKey start out selected.
 * The adapter tracks selections and reports count changes, which relabel the confirm button.
 * Confirm merges the chosen paths into ImageCompressor.selectedPaths, up to eight, stores each
 * one, and ends with result 1002.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.config.AppConfig;
import com.evrivex.manga.intlnew.business.module.community.adapter.PictureDetailAdapter;
import com.evrivex.manga.intlnew.business.module.community.to.ImageItem;
import com.evrivex.manga.intlnew.business.module.community.util.ImageCompressor;
import com.evrivex.manga.intlnew.business.module.community.util.MediaStoreScanner;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PictrueDetailShowActivity extends BaseActivity {
	private GridView gridView;
	private PictureDetailAdapter adapter;
	private MediaStoreScanner imageManager;
	private List<ImageItem> items;
	private Button confirmButton;
	private int number;
	private List<String> photoPaths = new ArrayList<String>();

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtils.showLongToastRes(PictrueDetailShowActivity.this, R.string.community_choose_more);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		prepareActionBar();
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_bbs_pictruedetail;
	}

	private void prepareActionBar() {
		String title = getResources().getString(R.string.community_pictrue);
		setupActionBarRightIcon(true, false, false);
		setActionTile(title);
	}

	private void initView() {
		imageManager = MediaStoreScanner.getInstance();
		imageManager.init(this);
		// The album's image list placed in the "imagelist" extra by PictrueListActivity.
		this.items = (List<ImageItem>) getIntent().getSerializableExtra("imagelist");
		// May be null when nothing was stored; the loop below checks for that.
		this.photoPaths = (List<String>) SharedPrefs.getDefaultPreference(this, AppConfig.pictureMaxKey, null);
		this.number = getIntent().getIntExtra("number", 0);

		// pre-select the pictures that were already picked before
		for (int i = 0; i < items.size(); i++) {
			if (photoPaths != null && photoPaths.contains(items.get(i).getImagePath())) {
				items.get(i).setSelected(true);
			}
		}
		gridView = (GridView) this.findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new PictureDetailAdapter(this, this.items, handler);
		adapter.setMaxSelectable(this.number);
		gridView.setAdapter(adapter);
		adapter.setSelectionListener(new PictureDetailAdapter.SelectionListener() {
			@Override
			public void onSelectedCountChanged(int count) {
				// The label is reset first so counts do not pile up. For example, a count of 3
				// gives the label followed by "(3)", and 0 gives the plain label.
				confirmButton.setText(R.string.community_choose_com);
				if (count > 0) {
					confirmButton.append("(" + count + ")");
				}
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The limit is reapplied and the grid redrawn on every tap.
				adapter.setMaxSelectable(number);
				adapter.notifyDataSetChanged();
			}

		});

		confirmButton = (Button) this.findViewById(R.id.bbs_pictruedetail_ok);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> selectedPaths = adapter.getSelectedPaths();
				List<String> unSelectedPaths = adapter.getUnselectedPaths();
				List<String> selected = new ArrayList<String>();
				// Keeps selected paths that are not also listed as unselected. For example,
				// selected [a, b, c] and unselected [b] give [a, c].
				for (int i = 0; i < selectedPaths.size(); i++) {
					if (!unSelectedPaths.contains(selectedPaths.get(i))) {
						selected.add(selectedPaths.get(i));
					}
				}

				if (ImageCompressor.enabled == true) {
					ImageCompressor.enabled = false;
				}
				// keep at most 8 pictures
				for (int i = 0; i < selected.size(); i++) {
					if (ImageCompressor.selectedPaths.size() < 8
							&& !ImageCompressor.selectedPaths.contains(selected.get(i))) {
						ImageCompressor.selectedPaths.add(selected.get(i));
						SharedPrefs.putDefaultPreference(PictrueDetailShowActivity.this,
								AppConfig.pictureMaxKey, selected.get(i));
					}
				}
				Intent intent = new Intent(getActivity(), PictrueListActivity.class);
				// Result 1002 also makes PictrueListActivity finish, so both picker screens close
				// together.
				setResult(1002, intent);
				finish();
			}
		});
	}
}
