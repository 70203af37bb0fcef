/*
 * Drives the grid of pictures picked for a community post: each picture cell shows a local image,
 * uploads it once through CommunityHandler and offers delete and retry taps, and a trailing extra
 * cell opens the picker. loadPictures starts a thread that walks ImageCompressor.selectedPaths
 * from the shared counter ImageCompressor.maxCount, compresses each path and posts message 1 to
 * handler. When no path is left, it posts message 2, which rebuilds pictures from the stored files
 * and refreshes the grid. All events leave through the ModuleEventHandler given to setListener.
 */
package com.evrivex.manga.intlnew.business.module.community.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.module.common.ModuleEventHandler;
import com.evrivex.manga.intlnew.business.module.community.to.ImageSelection;
import com.evrivex.manga.intlnew.business.module.community.util.CustomImageView;
import com.evrivex.manga.intlnew.business.module.community.util.FileStorageUtil;
import com.evrivex.manga.intlnew.business.module.community.util.ImageCompressor;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.usertools.common.to.CommunityJsonTO;
import com.evrivex.manga.intlnew.usertools.upload.CommunityCallback;
import com.evrivex.manga.intlnew.usertools.upload.CommunityHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传图片的适配器
 */
public class PictureAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ModuleEventHandler listener;
    private List<ImageSelection> pictures; // 图片所在的路径
    private Context context;
    /**
     * When this is "1", getView starts no uploads; with any other value, each picture not yet
     * marked selected is uploaded once.
     */
    private String loadMode = "0";
    /**
     * Passed unchanged to every uploadImage call this adapter makes.
     */
    private String uploadTag;
    /**
     * Filled on the main thread by each successful upload, mapping the local path to the title in
     * the server reply.
     */
    private Map<String, String> uploadedTitles = new HashMap<>();
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 reads the stored file list only for its size, which goes out with
                    // event 1001 after the handled source path leaves the shared selection.
                    final List<String> files = FileStorageUtil.listFilePaths();
                    Bundle data = msg.getData();
                    String path2 = data.getString("path2");
                    // This holds the same lock the loader thread uses to read the next index.
                    // Removing one entry and stepping the counter back by one keeps maxCount on
                    // the next unhandled path: with [a,b,c] and maxCount 1 after a was taken,
                    // removing a gives [b,c] and 0, so b comes next.
                    synchronized (ImageCompressor.class) {
                        ImageCompressor.selectedPaths.remove(path2);
                        ImageCompressor.maxCount = ImageCompressor.maxCount
                                - 1;
                    }
                    listener.handleEvent(1001, files.size());
                    break;
                case 2:
                    List<String> files1 = FileStorageUtil.listFilePaths();
                    // Message 2 rebuilds the list from the stored files. A file whose path
                    // contains the path of an existing entry keeps that entry's checked flag and
                    // is marked selected, so getView will not upload it again; new files start
                    // unselected and get uploaded.
                    List<ImageSelection> imageItems = new ArrayList<>();
                    for (int i = 0; i < files1.size(); i++) {
                        ImageSelection selection = new ImageSelection();
                        selection.setPath(files1.get(i).toString());
                        selection.setSelected(false);
                        selection.setChecked(false);
                        for (int j = 0; j < pictures.size(); j++) {
                            if (files1.get(i).contains(pictures.get(j).getPath())) {
                                selection.setSelected(true);
                                selection.setChecked(pictures.get(j)
                                        .isChecked());
                            }
                        }
                        imageItems.add(selection);
                    }
                    setPictures(imageItems);
                    PictureAdapter.this.notifyDataSetChanged();
                    listener.handleEvent(1005, files1.size());
                    // The loader thread only raises these flags; showing the toast here and then
                    // clearing the flag shows each warning once per batch.
                    if (largeImageWarned == 1) {
                        ToastUtils.showLongToastRes(context,
                                R.string.upload_imagelarger);
                        largeImageWarned = 0;
                    }
                    if (ruleWarned == 1) {
                        ToastUtils.showLongToastRes(context,
                                R.string.upload_image_rule);
                        ruleWarned = 0;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    /**
     * Read by the loader thread at each turn of its loop; setRunning(false) ends the loop after
     * the path being worked on, without sending message 2.
     */
    private boolean running = true;// 图片加载线程是否运行
    /**
     * Set to 1 by the loader when compressImage returns "no", and cleared by message 2 after its
     * toast.
     */
    private int largeImageWarned = 0;
    /**
     * Set to 1 by the loader when compressImage returns "noi", and cleared by message 2 after its
     * toast.
     */
    private int ruleWarned = 0;
    /**
     * Keyed by the position each holder shows now; a recycled view moves to its new key.
     */
    private Map<Integer, PictureViewHolder> viewHolders = new HashMap<>();

    public PictureAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

    }

    /**
     * Returns the live map, so later uploads keep adding to what the caller holds.
     */
    public Map<String, String> getUploadedTitles() {
        return uploadedTitles;
    }

    public void setLoadMode(String loadMode) {
        this.loadMode = loadMode;
    }

    public void setUploadTag(String uploadTag) {
        this.uploadTag = uploadTag;
    }

    public void setListener(ModuleEventHandler listener) {
        this.listener = listener;
    }

    public List<ImageSelection> getPictures() {
        return pictures;
    }

    public void setPictures(List<ImageSelection> pictures) {
        this.pictures = pictures;
    }

    @Override
    public int getCount() {
        // The extra cell is the add button, so with no list the grid still has that one cell, and
        // with 3 pictures it has 4.
        if (null == pictures) {
            return 1;
        }
        return pictures.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return pictures.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 释放所有已生成的viewholder中的图片资源
     */
    public void recycleAllBitmaps() {
        try {
            // Walks every holder the map holds now; any exception, from any holder, ends the walk
            // without being reported.
            if (viewHolders != null && !viewHolders.isEmpty()) {
                for (PictureViewHolder holder : viewHolders.values()) {
                    recycleBitmap(holder);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 释放某一张图片释放内存
     */
    public void recycleBitmapAt(int position) {
        try {
            // The map is keyed by the position a holder shows now, so this finds the holder on
            // screen for that position; a position with no holder gives null, and the resulting
            // exception is swallowed.
            PictureViewHolder pictureViewHolder = viewHolders.get(position);
            recycleBitmap(pictureViewHolder);
        } catch (Exception e) {
        }
    }

    private void recycleBitmap(PictureViewHolder pictureViewHolder) {
        BitmapDrawable drawable = (BitmapDrawable) pictureViewHolder.image.getDrawable();
        // The bitmap is recycled only if it exists and is not yet recycled, and the view is then
        // cleared so it never draws a recycled bitmap.
        if (drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
            drawable.getBitmap().recycle();
            pictureViewHolder.image.setImageBitmap(null);
            pictureViewHolder.image.invalidate();
        }
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final PictureViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.bbs_write_pictrues, viewGroup, false);
            holder = new PictureViewHolder();
            holder.image = (CustomImageView) view.findViewById(R.id.bbs_pictures_show);
            holder.thumbnail = (ImageView) view.findViewById(R.id.bbs_pictrue);
            holder.deleteButton = (ImageView) view.findViewById(R.id.deleteImg);
            holder.label = (TextView) view.findViewById(R.id.bbs_pictures_show_text);
            holder.progress = (TextView) view.findViewById(R.id.bbsload_loading);
            view.setTag(holder);
            // A new holder is registered under the position it is first bound to.
            viewHolders.put(i, holder);
        } else {
            holder = (PictureViewHolder) view.getTag();
            // values().remove drops the recycled holder from its old key before it is put under
            // the new position, so each holder sits under one key.
            viewHolders.values().remove(holder);
            viewHolders.put(i, holder);
        }
        // A cell is bound only when the grid's child count equals i, e.g. position 2 while the
        // grid holds two children; a call with any other count returns the view unchanged.
        if (viewGroup.getChildCount() == i) {
            // i equal to the picture count is the trailing add cell.
            if (i == pictures.size()) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.progress.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.community_add);
                holder.image.setImageBitmap(bitmap);
                holder.image.setAlpha(1f);
                holder.deleteButton.setVisibility(View.GONE);
                holder.label.setVisibility(View.GONE);
                // With 8 pictures the add cell sits at position 8 and its image is hidden, so no
                // more can be added from the grid.
                if (i == 8) {
                    holder.image.setVisibility(View.GONE);
                } else {
                    holder.image.setVisibility(View.VISIBLE);
                }
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the add cell only sends event 1008 to the listener.
                        listener.handleEvent(1008);
                    }
                });
            } else {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                final ImageSelection selection = pictures.get(i);
                holder.label.setVisibility(View.VISIBLE);
                holder.label
                        .setBackgroundResource(R.drawable.bgd_relatly_line);
                holder.deleteButton.setVisibility(View.VISIBLE);
                // The loader shows ic_img_loading while reading and ic_no_image on failure;
                // onLoadingFailed below also decodes ic_no_image and sets it itself.
                ImageLoaderHelper.getInstance().display("file:///" + selection.getPath(), holder.image,
                        R.drawable.ic_img_loading, R.drawable.ic_no_image, new ImageLoadingListener() {
                            PictureViewHolder viewHolder = holder;

               				@Override
               				public void onLoadingStarted(String uri, View view) {
               				
               				} 	
               				@Override
               				public void onLoadingFailed(String uri, View view, FailReason failReason) {
               					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_no_image);
               					if (!bitmap.isRecycled()) {
               						viewHolder.image.setImageBitmap(bitmap);
               					}
               				}
               				@Override
               				public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
               				
               				}
               				@Override
               				public void onLoadingCancelled(final String uri, final View view) {
               				
               				}
               			});

                // A checked picture gets a transparent overlay and no progress text.
                if (selection.isChecked()) {
                    holder.thumbnail.setBackgroundColor(context.getResources()
                            .getColor(R.color.transparent));
                    holder.progress.setText("");
                }
                if (!selection.isSelected() && !loadMode.equals("1")) {
                    holder.progress.setVisibility(View.VISIBLE);
                    // The selected flag is set before the upload starts, so a later getView of the
                    // same position does not start a second upload.
                    pictures.get(i).setSelected(true);
                    // The upload gets the progress text, the thumbnail overlay and the position i;
                    // the delete handler passes the same position to cancelUpload.
                    CommunityHandler.getInstance().uploadImage((Activity) context, selection.getPath(), holder.progress, uploadTag, holder.thumbnail, i, new CommunityCallback() {
                        @Override
                        public void onFailure(Exception e) {
                            // Both callbacks post their work to the main Looper, so views and the
                            // picture list are touched on the UI thread.
                            Handler mainHandler = new Handler(context.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.thumbnail.setBackgroundColor(context.getResources()
                                            .getColor(R.color.community_img));
                                    // The text "0%" is what the thumbnail tap handler checks
                                    // before it sends a retry event.
                                    holder.progress.setText("0%");
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final CommunityJsonTO json) {
                            Handler mainHandler = new Handler(context.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The exception is swallowed, for example when the list
                                        // was replaced by a shorter one and no longer has index i.
                                        pictures.get(i).setChecked(true);
                                        uploadedTitles.put(selection.getPath(), json.getTitle());
                                    } catch (Exception e) {
                                    }
                                }
                            });

                        }
                    });
                }
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This blocks the tap only when the list is empty and the position is 0.
                        if (!(pictures.size() == 0 && i == 0)) {
                            //不是云之图片则取消上传
                            if (!pictures.get(i).isChecked()) {
                                // Only unfinished uploads are cancelled; the path and position
                                // then go to the listener as event 1003, and the picture list is
                                // left unchanged here.
                                CommunityHandler.getInstance().cancelUpload(i);
                            }
                            String selection = pictures.get(i).getPath();
                            listener.handleEvent(1003, selection, i);
                        }
                    }
                });
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a cell whose upload failed, with its text set to "0%", sends event
                        // 1007 with its ImageSelection.
                        if (holder.progress.getText().equals("0%")) {
                            listener.handleEvent(1007, pictures.get(i));
                        }
                    }
                });

            }
        }
        return view;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void refresh() {
        // Identical to loadPictures, starting another loader thread.
        loadPictures();
    }

    public void loadPictures() {
        // Each call starts a new thread; threads share ImageCompressor's static list and counter
        // only under its class lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String examplePhotoPath = null;
                while (running) {
                    boolean hasNext;
                    synchronized (ImageCompressor.class) {
                        // There is a next path while the list is non-empty and the counter has not
                        // reached its size, e.g. 3 paths and maxCount 1 make index 1 next.
                        hasNext = ImageCompressor.maxCount != ImageCompressor.selectedPaths
                                .size()
                                && ImageCompressor.selectedPaths.size() != 0;
                        if (hasNext) {
                            examplePhotoPath = ImageCompressor.selectedPaths
                                    .get(ImageCompressor.maxCount);
                            // maxCount moves past the path before it is compressed, so a path
                            // that throws an IOException is not tried again.
                            ImageCompressor.maxCount = ImageCompressor.maxCount + 1;
                        }
                    }
                    if (hasNext) {
                        try {
                            String path = ImageCompressor
                                    .compressImage(examplePhotoPath);
                            // Either marker raises only a warning flag; message 1 is still sent,
                            // so the source path leaves the selection.
                            if (path.equals("no")) {
                                largeImageWarned = 1;
                            }
                            if (path.equals("noi")) {
                                ruleWarned = 1;
                            }
                            Message message = new Message();
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("path", path);
                            // Message 1 carries the result under "path" and the source under
                            // "path2", and the handler reads "path2".
                            bundle.putString("path2", examplePhotoPath);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A path that cannot be read is dropped from the selection like a
                            // refused one, through message 1, so it does not stay in the shared
                            // list behind the counter.
                            Message message = new Message();
                            message.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("path2", examplePhotoPath);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    } else {
                        // With nothing left to compress, message 2 rebuilds the grid and the loop
                        // ends.
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                        break;
                    }
                }
            }
        })
                .start();
    }

    public class PictureViewHolder {
        private TextView label;
        private CustomImageView image;
        private ImageView deleteButton;
        private ImageView thumbnail;
        private TextView progress;
    }
}
