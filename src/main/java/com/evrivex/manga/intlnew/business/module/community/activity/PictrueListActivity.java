/*
 * Lists the device's photo albums from MediaStoreScanner in a grid. Tapping an album opens
 * PictrueDetailShowActivity with that album's images and the selection limit from "number". When
 * that screen returns result 1002, this screen finishes too.
 */
package com.evrivex.manga.intlnew.business.module.community.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.module.community.adapter.AlbumAdapter;
import com.evrivex.manga.intlnew.business.module.community.to.Album;
import com.evrivex.manga.intlnew.business.module.community.util.MediaStoreScanner;

import java.io.Serializable;
import java.util.List;

public class PictrueListActivity extends BaseActivity {
	private GridView gridView;
	private AlbumAdapter adapter;
	private MediaStoreScanner imageManager;
	private List<Album> items;
	private int number;

	/**
	 * Decoded from ic_no_image in each onCreate and kept in a static field so code outside this
	 * activity can read it.
	 */
	public static Bitmap noImageBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run first because initView builds the adapter from items.
		initData();
		initView();
		prepareActionBar();
	}

	@Override
	protected int setContentLayout() {
		return R.layout.activity_bbs_pictruelbiglist;
	}

	private void prepareActionBar() {
		String title = getResources().getString(R.string.community_pictrue);
		setupActionBarRightIcon(true, false,false);
		setActionTile(title);
	}

	private void initData() {
		imageManager = MediaStoreScanner.getInstance();
		imageManager.init(this);
		items = imageManager.listAlbums(false);
		noImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_image);
		number=getIntent().getIntExtra("number", 0);
	}

	private void initView() {
		gridView = (GridView) this.findViewById(R.id.gridview);
		adapter = new AlbumAdapter(this, items);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PictrueListActivity.this, PictrueDetailShowActivity.class);
				// The album's images are cast to Serializable for the extra, so the list must be
				// serializable.
				intent.putExtra("imagelist", (Serializable) items.get(position).images);
				intent.putExtra("number", number);
				startActivityForResult(intent, 1001);
			}
		});
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only the result code is checked; 1002 from the detail screen closes this screen as well.
	    switch (resultCode) {
            case 1002 : {
                finish();
                break;
            }
            default:
                break;
        }
	}
}
