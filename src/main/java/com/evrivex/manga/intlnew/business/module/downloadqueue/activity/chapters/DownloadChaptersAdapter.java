/*
 * Backs a list of queued chapter downloads and shows, for each row, the title, a progress bar with
 * a "downloaded/total" count, a pause/restart button and a delete checkbox. getView reads each
 * chapter's saved state from the DAO and its cached page list from DownloadInfoStore, then draws
 * the row. Taps on the button pause the download through the DownloadManager singleton, or restart
 * it, first fetching the page list again if none is cached. Progress messages from the manager
 * reach the adapter's handler, which updates the matching chapter and then removes its row,
 * redraws one row or redraws the whole list. setListView must be called before any message needs
 * refreshItemView.
 */
package com.evrivex.manga.intlnew.business.module.downloadqueue.activity.chapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.DownLoadQueueDetialActivity;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager.DownloadManager;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.util.PathUtil;

import java.util.HashMap;
import java.util.List;

/**
 * The no-argument Handler below binds to the looper of the thread that builds the adapter, so the
 * adapter has to be built on the UI thread for its message handling to touch views.
 */
@SuppressLint("HandlerLeak") public class DownloadChaptersAdapter
    extends BaseAdapter
{
    /**
     * Holds the views found in one inflated row and is stored as that row's tag, so a recycled row
     * skips the findViewById lookups.
     */
    private class ViewHolder
    {
        TextView title;
        ProgressBar progressBar;
        TextView percent;
        ImageButton button;
        CheckBox checkBox = null;
        private ViewHolder()
        {
        }
        
    }
    
    /**
     * The caller's list is kept by reference, so rows removed here are also removed from the list
     * the activity holds.
     */
    private List<AddedToDownloadTO> chapters;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Despite its name, this is the chapter DAO; it is used to look up saved status and counts and
     * to persist status changes.
     */
    private DownloadChapterDao downloadManager;
    /**
     * Receives a message from DownloadManager for each progress change: obj is a chapter snapshot
     * and arg1 a signal. Chapters are matched by chapter ID, not by position, because rows can be
     * removed while a download runs.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            int i = message.arg1;
            AddedToDownloadTO addedToDownloadTo = (AddedToDownloadTO)message.obj;
            // A download count of exactly 2 only copies the count onto the matching chapter and
            // redraws the whole list, with no single-row refresh and no removal.
            if (addedToDownloadTo.getDownloadCount() == 2)
            {
                for (int j = 0; j < DownloadChaptersAdapter.this.chapters.size(); j++)
                {
                    if (((AddedToDownloadTO)DownloadChaptersAdapter.this.chapters.get(j)).getChapterID().equals(addedToDownloadTo.getChapterID()))
                    {
                        ((AddedToDownloadTO)DownloadChaptersAdapter.this.chapters.get(j)).setDownloadCount(addedToDownloadTo.getDownloadCount());
                        break;
                    }
                }
                DownloadChaptersAdapter.this.notifyDataSetChanged();
                return;
            }
            // In every other case the copied count is followed either by removal or by a refresh
            // of just that row.
            for (int j = 0; j < DownloadChaptersAdapter.this.chapters.size(); j++)
            {
                if (((AddedToDownloadTO)DownloadChaptersAdapter.this.chapters.get(j)).getChapterID().equals(addedToDownloadTo.getChapterID()))
                {
                    ((AddedToDownloadTO)DownloadChaptersAdapter.this.chapters.get(j)).setDownloadCount(addedToDownloadTo.getDownloadCount());
                    // arg1 == -1 means the chapter is finished and leaves the queue
                    if (i == -1)
                    {
                        DownloadChaptersAdapter.this.chapters.remove(j);
                        DownloadChaptersAdapter.this.notifyDataSetChanged();
                        DownloadChaptersAdapter.this.activity.chaptersInfoView();
                        break;
                    }
                    // The row is redrawn through refreshItemView, which needs listView to have
                    // been set.
                    DownloadChaptersAdapter.this.refreshItemView(j);
                    break;
                }
            }
        }
    };
    private ListView listView;
    private DownloadManager queueManager;
    /**
     * This map is static, so all adapter instances share it, and each constructor call replaces
     * it. It maps a chapter's database id to whether its delete checkbox is ticked.
     */
    private static HashMap<Integer, Boolean> checkedItems;
    private DownLoadQueueDetialActivity activity;
    
    /**
     * Every chapter's id starts unticked, because getView unboxes the map value for each row and
     * needs an entry for it.
     */
    @SuppressLint("UseSparseArrays") public DownloadChaptersAdapter(DownLoadQueueDetialActivity activity,
        List<AddedToDownloadTO> chaptersDir, DownloadChapterDao downloadManager, Context context)
    {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.chapters = chaptersDir;
        this.downloadManager = downloadManager;
        this.context = context;
        checkedItems = new HashMap<Integer, Boolean>();
        for(int i = 0; i < chaptersDir.size(); i++)
        {
            getCheckedItems().put(chaptersDir.get(i).getId(), false);
        }
        // Registers this adapter's handler with the singleton manager, so progress messages for
        // queued chapters reach this list.
        queueManager = DownloadManager.getInstance();
        queueManager.setHandler(handler);
    }
    
    @Override
    public int getCount()
    {
        return chapters.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return chapters.get(position);
    }
    
    /**
     * Returns the position as the id, so the id of a row changes when rows above it are removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Builds or recycles a row, merges the DAO's saved state into the chapter, and sets the
     * progress, button and checkbox. Listeners are attached again on every call, so a recycled row
     * always acts on the chapter now at its position.
     */
    @SuppressLint("InflateParams") @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder viewHolder;
        final AddedToDownloadTO chapter = chapters.get(position);
        
        if(convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.download_chapters_listview_item, null);
            viewHolder.title = ((TextView)convertView.findViewById(R.id.chapter_title));
            viewHolder.percent = ((TextView)convertView.findViewById(R.id.chapter_percent));
            viewHolder.progressBar = ((ProgressBar)convertView.findViewById(R.id.download_bar));
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.downloadingContentIsDelete);
            viewHolder.button = (ImageButton)convertView.findViewById(R.id.download_btn);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        
        final ViewHolder finalHolder = viewHolder;
        viewHolder.title.setText("#" + chapter.getTitle());
        
        // The DAO copy wins for the downloaded number and the status, so the row shows what was
        // last persisted rather than a stale value held in the list.
        AddedToDownloadTO addedToDownloadTO = downloadManager.findChapterById(chapter.getId());
        if(addedToDownloadTO != null)
        {
            chapter.setDownloadedNumber(addedToDownloadTO.getDownloadedNumber());
            chapter.setStatus(addedToDownloadTO.getStatus());
        }
        
        // The row's total is the size of the cached page list, and the progress uses the success
        // number over that size. Example: 7 pages saved out of 20 gives 7*100/20 = 35 and "7/20".
        // The size check also rules out division by zero.
        List<String> content = DownloadInfoStore.loadContent(chapter.getResource(), chapter.getBookName(), chapter.getChapterID(),
            chapter.getRootDir());
        if(content != null && content.size() > 0)
        {
            int total = content.size();
            int downloaded = chapter.getSuccessNumber();
            viewHolder.progressBar.setProgress(downloaded * 100 / total);
            viewHolder.percent.setText(downloaded + "/" + total);
        }
        else
        {
            viewHolder.progressBar.setProgress(0);
            viewHolder.percent.setText("0/0");
        }
        
        // Status "0" and "1" count as active and show pause. "2" is stopped, and its icon depends
        // on whether the chapter has a download count above zero. Other statuses clear the
        // button's image and set a tag that the click handler ignores.
        if("1".equals(chapter.getStatus()) || "0".equals(chapter.getStatus()))
        {
            viewHolder.button.setImageResource(R.drawable.pause);
            viewHolder.button.setTag(R.drawable.pause);
        }
        else if("2".equals(chapter.getStatus()))
        {
            if(chapter.getDownloadCount() > 0)
            {
                viewHolder.button.setImageResource(R.drawable.fail_download);
                viewHolder.button.setTag(R.drawable.fail_download);
            }
            else
            {
                viewHolder.button.setImageResource(R.drawable.restart);
                viewHolder.button.setTag(R.drawable.restart);
            }
            
        }
        else
        {
            viewHolder.button.setImageDrawable(null);
            viewHolder.button.setTag(0);
        }
        
        // The button's tag, set above, holds the drawable id. This click handler reads the tag to
        // decide the action, so the icon shown and the action taken always match.
        viewHolder.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pausing shows the fail icon when the download count is above zero and the
                // restart icon otherwise. It then cancels the running download and persists status
                // "2".
                if(finalHolder.button.getTag().equals(R.drawable.pause))
                {
                    if(chapter.getDownloadCount() > 0)
                    {
                        finalHolder.button.setImageResource(R.drawable.fail_download);
                        finalHolder.button.setTag(R.drawable.fail_download);
                    }
                    else
                    {
                        finalHolder.button.setImageResource(R.drawable.restart);
                        finalHolder.button.setTag(R.drawable.restart);
                    }
                    DownloadManager.getInstance().cancelDownload(chapter);
                    downloadManager.updateStatus(chapter.getId(), "2");
                }
                else if(finalHolder.button.getTag().equals(R.drawable.restart)
                    || finalHolder.button.getTag().equals(R.drawable.fail_download))
                {
                    finalHolder.button.setImageResource(R.drawable.pause);
                    finalHolder.button.setTag(R.drawable.pause);
                    chapter.setStatus("0");
                    // From here on, the failed-task lookup and the saves use this resolved storage
                    // path, while loadContent takes the raw root dir.
                    final String rootDir = PathUtil.getStoragePath(chapter.getRootDir());
                    List<String> content = DownloadInfoStore.loadContent(chapter.getResource(), chapter.getBookName(),
                        chapter.getChapterID(), chapter.getRootDir());
                    if(content == null)
                    {
                        // no cached page list yet: fetch it again before restarting
                        if(DownloadInfoStore.loadFailedTask(chapter.getResource(),
                            chapter.getBookName(), chapter.getChapterID(), rootDir) != null)
                        {
                            // A failed-task record exists, so the page list is fetched again from
                            // the chapter's download URL, asynchronously.
                            LiteHttpClient client = LiteHttpClient.a(context);
                            HttpAsyncExcutor excutor = new HttpAsyncExcutor();
                            // The failed record is stored under the chapter ID plus "_failed". It
                            // is deleted before the request and saved again with the chapter if
                            // the request fails, so a failure leaves the record in place for the
                            // next retry.
                            final String failKey = chapter.getChapterID() + "_failed";
                            DownloadInfoStore.deleteInfo(chapter.getResource(), chapter.getBookName(), failKey, rootDir);
                            excutor.a(client, new Request(chapter.getDownloadUrl()), new HttpModelHandler<JsonTO>()
                            {
                                
                                @Override
                                protected void a(HttpException e, Response response)
                                {
                                    DownloadInfoStore.saveInfo(chapter.getResource(), chapter.getBookName(), failKey, chapter, rootDir);
                                }
                                
                                // On success the page list is cached under the plain chapter ID,
                                // which lets later getView and refreshItemView calls compute
                                // totals. The download is then started with true, status "1" is
                                // persisted and the list is redrawn.
                                @Override
                                protected void a(JsonTO data, Response response)
                                {
                                    List<String> mangaContent = data.getMangaContent();
                                    chapter.setMangaContent(mangaContent);
                                    DownloadInfoStore.saveInfo(chapter.getResource(), chapter.getBookName(), chapter.getChapterID(),
                                        data.getMangaContent(), rootDir);
                                    DownloadManager.getInstance().startDownload(activity, downloadManager, chapter, true);
                                    downloadManager.updateStatus(chapter.getId(), "1");
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    else
                    {
                        chapter.setMangaContent(content);
                        // With a cached page list, the download starts at once. The last argument
                        // is false when the chapter already has a download count above zero and
                        // true otherwise. Status "1" is then persisted.
                        if(chapter.getDownloadCount() > 0)
                        {
                            DownloadManager.getInstance().startDownload(activity, downloadManager, chapter, false);
                        }
                        else
                        {
                            DownloadManager.getInstance().startDownload(activity, downloadManager, chapter, true);
                        }
                        
                        downloadManager.updateStatus(chapter.getId(), "1");
                    }
                }
            }
        });
        
        // In trash mode the checkbox takes the button's place, so a row offers either selection or
        // pause/restart, never both.
        if(activity.trashOpen)
        {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.button.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.button.setVisibility(View.VISIBLE);
        }
        
        // Each tap updates the shared map by chapter id and the activity's checked count. The
        // select-all box is ticked only when the count equals the number of rows; for example, 3
        // checked of 3 ticks it and 2 of 3 clears it.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(((CheckBox)v).isChecked())
                {
                    getCheckedItems().put(chapters.get(position).getId(), true);
                    activity.checkedCount++;
                }
                else
                {
                    getCheckedItems().put(chapters.get(position).getId(), false);
                    activity.checkedCount--;
                }
                if(activity.checkedCount == chapters.size())
                {
                    activity.deleteAllCheckBox.setChecked(true);
                }
                else
                {
                    activity.deleteAllCheckBox.setChecked(false);
                }
            }
        });
        // Because the listener above is a click listener, this programmatic setChecked restores a
        // recycled row's state without changing the checked count.
        viewHolder.checkBox.setChecked(getCheckedItems().get(chapters.get(position).getId()));
        return convertView;
    }
    
    // Updates a single row in place when it is on screen, otherwise only syncs its data.
    private void refreshItemView(int position)
    {
        // The range is worked out from the list's first visible position and its child count.
        // getChildAt takes an index relative to that first position, and the null check covers a
        // position past the last child.
        int visibleFirstPosi = listView.getFirstVisiblePosition();
        int visibleLastPosi = visibleFirstPosi + listView.getChildCount();
        
        // A visible row is redrawn through its holder, after its counts and status are synced from
        // the DAO, without rebuilding the whole list.
        if(position >= visibleFirstPosi && position <= visibleLastPosi)
        {
            View convertView = listView.getChildAt(position - visibleFirstPosi);
            if(convertView != null)
            {
                AddedToDownloadTO chapter = chapters.get(position);
                List<String> content = DownloadInfoStore.loadContent(chapter.getResource(), chapter.getBookName(),
                    chapter.getChapterID(), chapter.getRootDir());
                ViewHolder holder = (ViewHolder)convertView.getTag();
                AddedToDownloadTO addedToDownloadTO = downloadManager.findChapterById(chapter.getId());
                if(addedToDownloadTO != null)
                {
                    chapter.setDownloadedNumber(addedToDownloadTO.getDownloadedNumber());
                    chapter.setTotalNumber(addedToDownloadTO.getTotalNumber());
                    chapter.setSuccessNumber(addedToDownloadTO.getSuccessNumber());
                    chapter.setStatus(addedToDownloadTO.getStatus());
                }
                
                if(content != null && content.size() > 0)
                {
                    int total = content.size();
                    int downloaded = chapter.getSuccessNumber();
                    holder.progressBar.setProgress(downloaded * 100 / total);
                    holder.percent.setText(downloaded + "/" + total);
                }
                else
                {
                    holder.progressBar.setProgress(0);
                    holder.percent.setText("0/0");
                }
                
                // Status "3" removes the chapter from the queue. Reaching 100 percent redraws the
                // whole list, so getView can reset the button for the new state.
                if("3".equals(chapter.getStatus()))
                {
                    chapters.remove(position);
                    notifyDataSetChanged();
                }
                else if(holder.progressBar.getProgress() == 100)
                {
                    notifyDataSetChanged();
                }
                activity.chaptersInfoView();
            }
        }
        else
        {
            // For a row that isn't on screen, only the chapter's data is synced. The list is
            // redrawn only once every page is downloaded: removing the row if the status is "3",
            // or otherwise just refreshing it.
            AddedToDownloadTO chapter = chapters.get(position);
            List<String> content = DownloadInfoStore.loadContent(chapter.getResource(), chapter.getBookName(), chapter.getChapterID(),
                chapter.getRootDir());
            AddedToDownloadTO addedToDownloadTO = downloadManager.findChapterById(chapter.getId());
            if(addedToDownloadTO != null)
            {
                chapter.setDownloadedNumber(addedToDownloadTO.getDownloadedNumber());
                chapter.setTotalNumber(addedToDownloadTO.getTotalNumber());
                chapter.setSuccessNumber(addedToDownloadTO.getSuccessNumber());
                chapter.setStatus(addedToDownloadTO.getStatus());
            }
            if(content != null && chapter.getDownloadedNumber() == content.size())
            {
                if("3".equals(chapter.getStatus()))
                {
                    chapters.remove(position);
                    notifyDataSetChanged();
                    activity.chaptersInfoView();
                }
                else
                {
                    notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Returns the shared static map, which the activity can use to see which chapter ids are
     * selected for deletion.
     */
    public HashMap<Integer, Boolean> getCheckedItems()
    {
        return checkedItems;
    }
    
    /**
     * Must be called with the ListView that shows this adapter before progress messages arrive,
     * since refreshItemView reads its visible positions and children.
     */
    public void setListView(ListView listView)
    {
        this.listView = listView;
    }
    
}
