/*
 * Lists the chapters of one book that are stored locally with download status "3". From the list
 * the user can open a chapter in a text or picture reader, reverse the order, tick and delete
 * chapters, or re-queue a chapter whose file counts look incomplete. onCreate reads the intent
 * extras, loads and sorts the chapters through the DAOs, and when online asks RetrieveDataService
 * for the book's JSON. notifyDataSetChanged keeps that JSON in bookJson and rewrites the stored
 * copy on a worker thread. The adapter is rebuilt by initViews on every onResume and after a
 * reader returns result 101; downloadedChapters, the adapter's checkedMap, checkedCount and
 * editMode are shared by the adapter and the click listeners.
 */
package com.evrivex.manga.intlnew.business.module.download.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExcutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.activity.DialogWindowHelper;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadBookDao;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.DownLoadQueueDetialActivity;
import com.evrivex.manga.intlnew.business.module.downloadqueue.activity.manager.DownloadManager;
import com.evrivex.manga.intlnew.business.module.downloadqueue.storage.DownloadInfoStore;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonPictureActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.CartoonTextActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.dao.ReadBookChapterDao;
import com.evrivex.manga.intlnew.business.module.manga.to.ReadBookChapter;
import com.evrivex.manga.intlnew.business.util.BookInfoStore;
import com.evrivex.manga.intlnew.business.util.ChapterContentLoader;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.util.ToastUtils;
import com.evrivex.manga.intlnew.framework.net.NetworkChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 已缓存书籍详情列表
 */
public class DownLoadedDetialActivity extends BaseActivity {

	private DownloadBookDao downloadBookDao;
	private	DownloadChapterDao downloadChapterDao;
	private TextView titleText;
	private ImageView sortButton;
	private ListView chaptersListView;
	/**
	 * True while the row checkboxes and the select-all box are shown; it starts from the
	 * "isDelete" extra and flips with each press of the trash icon.
	 */
	private boolean editMode;
	/**
	 * Only toggled by the sort button; initChapters always sorts highest chapter number first
	 * whatever this holds.
	 */
	private boolean sortDescending = false;
	private CheckBox selectAllCheckBox;
	private LayoutInflater layoutInflater2;
	private DownloadBookTo downloadBook;
	private String bookName;
	/**
	 * Number of ticked rows, kept in step by the row and select-all listeners; when it equals the
	 * list size the select-all box is checked.
	 */
	private int checkedCount;
	/**
	 * First visible row and its top offset, saved when scrolling stops and restored by initViews
	 * so rebuilding the adapter keeps the user's place.
	 */
	private int scrollPosition;
	private int scrollOffset;
	private String type;
	private ChapterAdapter chapterAdapter;
	/**
	 * Stays null until notifyDataSetChanged delivers the book JSON; while it is null, or when
	 * offline, convertDownLoadTOJson uses the stored copy instead.
	 */
	private JsonTO bookJson;
	private String bookId;
	private Dialog dialog ;
    private ReadBookChapterDao readChapterDao;
    /**
     * IDs of chapters already read, used by getView to grey out their titles.
     */
    protected List<String> readChapterIds = new ArrayList<String>();
	//缓存下来的章节 
	private List<AddedToDownloadTO> downloadedChapters;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initParams finds the views that registerListeners and initData use,
		// so running them earlier would hit null fields.
		super.onCreate(savedInstanceState);
		prepareActionBar();
		initParams();
		registerListeners();
		initData();
		// Book info is only requested when online; the request path ends with type and bookId.
		if(NetworkChecker.isNetworkAvailable(this)){
			RetrieveDataService service = new RetrieveDataService(this);
			String url = "http://api.comicreader.example/mangaapi/android/common/book/" + type + "/" + bookId;
			service.fetchData(url);
		}
		// Applies the edit mode taken from the intent, so the trash icon and select-all box match
		// it from the start.
		if (editMode) {
			downloadTrashIcon
					.setImageResource(R.drawable.action_bar_trash_open);
			selectAllCheckBox.setVisibility(View.VISIBLE);
		} else {
			downloadTrashIcon.setImageResource(R.drawable.action_bar_trash);
			selectAllCheckBox.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private void prepareActionBar() {
		bookName = getIntent().getStringExtra("bookName");
		// Falls back to an empty title when no bookName extra is passed.
		setActionTile(null==bookName?"":bookName);
		this.downloadInfoIcon.setVisibility(View.VISIBLE);
		this.downloadTrashIcon.setVisibility(View.VISIBLE);
		this.backIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Every control routes to the single clickListener, which dispatches on the view id.
	 */
	private void registerListeners() {
		this.downloadInfoIcon.setOnClickListener(clickListener);
		this.backIcon.setOnClickListener(clickListener);
		this.downloadTrashIcon.setOnClickListener(clickListener);
		this.selectAllCheckBox.setOnClickListener(clickListener);
		this.sortButton.setOnClickListener(clickListener);
	}

/**
 * 初始化参数
 *
 *
 */
	private void initParams() {
		//选择删除
		this.selectAllCheckBox = (CheckBox) this
				.findViewById(R.id.deleteDownloadedTitleCB);
		//标题
		this.titleText = (TextView) this.findViewById(R.id.downloadedName);
		//离线缓存list
		this.chaptersListView = (ListView) this
				.findViewById(R.id.downloaded_chapters_list);
		//排序按钮
		this.sortButton = (ImageView) this.findViewById(R.id.downloadedTitleSort);
		//布局初始化
		this.layoutInflater2 = LayoutInflater.from(this);
		//阅读
        readChapterDao = new ReadBookChapterDao(requestHelper);
	}

/**
 * 初始化数据
 *
 *
 */
	private void initData() {
		// The DAOs must exist before initChapters queries them.
		downloadChapterDao = new DownloadChapterDao(requestHelper);
		downloadBookDao = new DownloadBookDao(requestHelper);
		this.bookId = getIntent().getStringExtra("bookId");
		this.type = getIntent().getStringExtra("type");
		this.editMode = getIntent().getBooleanExtra("isDelete", false);
		initChapters();
		titleText.setText(getIntent().getStringExtra("bookName"));

	}

	/**
	 * 查询数据已缓存下来发章节
	 *
	 *
	 */
	private void initChapters() {
		// Loads only chapters whose status is "3", plus the book record used to open the download
		// queue after a re-download.
		downloadedChapters = downloadChapterDao.findChaptersByStatus(this.bookId,
				"3",type);
		downloadBook = downloadBookDao.findBook(this.bookId,type);
		List<ReadBookChapter> readChapters = readChapterDao.findChapters(bookId, type);
		// Each read chapter's ID is appended; the list is not cleared between calls, and getView
		// only checks membership.
		if (readChapters != null) {
		    for (ReadBookChapter readBookChapter : readChapters) {
		        readChapterIds.add(readBookChapter.getChapterID());
            }
		}
		// Sorts highest chapter number first: both numbers are parsed as doubles and the second is
		// compared with the first, so "10.5" comes before "2". If either fails to parse, the two
		// raw strings are compared in reverse lexical order instead.
		Collections.sort(downloadedChapters, new Comparator() {
	        public int compare(Object object1, Object object2) {
	            AddedToDownloadTO addedToDownloadTO1 = (AddedToDownloadTO) object1;
	            AddedToDownloadTO addedToDownloadTO2 = (AddedToDownloadTO) object2;
	            return compareChapters(addedToDownloadTO1, addedToDownloadTO2); 
	         }
	        public int compareChapters(AddedToDownloadTO addedToDownloadTO1,
					AddedToDownloadTO addedToDownloadTO2) {
		    	String chapterNumber1 = addedToDownloadTO1.getChapterNumber();
		        String chapterNumber2 = addedToDownloadTO2.getChapterNumber();
		        int result = 0;
		        try {
		            Double chapterDouble1 = Double.parseDouble(chapterNumber1);
		            Double chapterDouble2 = Double.parseDouble(chapterNumber2);
		            result = chapterDouble2.compareTo(chapterDouble1);
		        } catch (Exception e) {
		            result = chapterNumber2.compareTo(chapterNumber1);
		        }
		        return result;
		    }
	        
	    });
	}
    
/**
 * 初始化列表
 *
 *
 */
	private void initViews() {
		// Builds a fresh adapter on each call, so every checkedMap entry starts unticked again.
		chapterAdapter = new ChapterAdapter(bookJson);
		chaptersListView.setAdapter(chapterAdapter);
		chaptersListView.setOnItemClickListener(itemClickListener);
		chaptersListView.setOnScrollListener(scrollListener);
		// Restores the place saved by scrollListener; before any scroll both values are 0, the top
		// of the list.
		chaptersListView.setSelectionFromTop(scrollPosition, scrollOffset);
	}
	
/**
 * 显示重新下载提示框
 * @param chapter
 *
 *
 */
	private void showReDownloadDialog(final AddedToDownloadTO chapter, final DownloadBookTo bookTo){
		
		LayoutInflater inflaterDl = LayoutInflater.from(this);  
		View dialogView = (View)inflaterDl.inflate(R.layout.alert_dialog, null);
		 //获取自定义的文件名称、标题、确定、取消框
        TextView title = (TextView)dialogView.findViewById(R.id.alertDialogTitle);
        TextView content = (TextView)dialogView.findViewById(R.id.alertDialogcontent);
        TextView no = (TextView)dialogView.findViewById(R.id.alertDialogNo);
        TextView isyes = (TextView)dialogView.findViewById(R.id.alertDialogYes);
        title.setText(getString(R.string.redownload_dialog_title));
        content.setText(getString(R.string.redownload_dialog_chapter_content));
        // The left button shows the "ok" text and is handled by clickListener's alertDialogNo
        // case, which only dismisses the dialog.
        no.setText(getString(R.string.ok));
        isyes.setText(getString(R.string.redownload));
        no.setOnClickListener(clickListener);
        isyes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 重新下载
            	if(!NetworkChecker.isNetworkAvailable(getActivity()) || BookInfoStore.requestFailed){
            		ToastUtils.showLongToastRes(getActivity(), R.string.network_unavailabe);
            		if (dialog != null) {
                        dialog.dismiss();
                    }
            		return;
            	}
            	
            	// The content path derived from the chapter's root directory is where the failure
            	// record is looked up and saved.
            	String fileRootDir = ChapterContentLoader.getContentPath(chapter.getRootDir());
                // A saved page list lets the chapter be queued straight away without a network
                // request.
                List<String> contentList = DownloadInfoStore.loadContent(
                        chapter.getResource(),
                        chapter.getBookName(),
                        chapter.getChapterID(),
                        chapter.getRootDir());
                // With no saved page list the chapter is only re-requested if a failure record
                // exists; with neither, nothing is queued.
                if (contentList == null) {
                    if (DownloadInfoStore
                            .loadFailedTask(chapter.getResource(),
                                    chapter.getBookName(),
                                    chapter.getChapterID(),
                                    fileRootDir) != null) {
                        LiteHttpClient mClient = LiteHttpClient.a(DownLoadedDetialActivity.this);
                        HttpAsyncExcutor httpHandler = new HttpAsyncExcutor();
                        // Failure records live under the chapter ID plus "_failed", apart from the
                        // page list saved under the plain ID.
                        String chapterKey = chapter.getChapterID()
                                + "_failed";

                        // 清除失败记录
                        DownloadInfoStore.deleteInfo(chapter.getResource(), chapter.getBookName(),
                                chapterKey, fileRootDir);
                        // 单章请求
                        Request request = new Request(chapter.getDownloadUrl());
                        // The request runs asynchronously, so the code after this block, including
                        // opening the queue screen and dismissing the dialog, runs before either
                        // callback.
                        httpHandler.a(mClient, request,
                                new HttpModelHandler<JsonTO>() {

                                    // On a parsed response the page list is saved under the
                                    // chapter ID, the status is reset to "0" and the chapter is
                                    // handed to DownloadManager.
                                    @Override
                                    protected void a(
                                            JsonTO t,
                                            Response res) {
                                        final List<String> contentList = t
                                                .getMangaContent();
                                        chapter.setMangaContent(contentList);
                                        DownloadInfoStore.saveInfo(
                                                chapter.getResource(),
                                                chapter.getBookName(),
                                                chapter.getChapterID(),
                                                t.getMangaContent(),
                                                fileRootDir);
                                        chapter.setStatus(0 + "");
                                        DownloadManager.getInstance()
                                                .startDownload(
                                                        DownLoadedDetialActivity.this,
                                                        downloadChapterDao,
                                                        chapter);
                                    }

                                    @Override
                                    protected void a(
                                            HttpException e,
                                            Response r) {
                                        // On failure the whole chapter is stored again under the
                                        // "_failed" key, so a later re-download attempt finds the
                                        // record.
                                        DownloadInfoStore.saveInfo(
                                                chapter.getResource(),
                                                chapter.getBookName(),
                                                chapterKey,
                                                chapter,
                                                fileRootDir);
                                    }
                                });
                    }
                }else{
                	// Known page list: the status is reset on the object, and after
                	// DownloadManager takes the chapter its database row is set to "1".
                	chapter.setMangaContent(contentList);
                	chapter.setStatus(0 + "");
                	DownloadManager.getInstance().startDownload(DownLoadedDetialActivity.this,downloadChapterDao, chapter);
                	downloadChapterDao.updateStatus(chapter.getId(), "1");
                }
                

                // Opens the download queue for the book only when the book record was found; the
                // extras come from the bookTo argument.
                if(downloadBook!=null){
                	Intent intent = new Intent(DownLoadedDetialActivity.this,
                			DownLoadQueueDetialActivity.class);
	                String bookName = bookTo.getTitle();
	                String bookId  = bookTo.getBookID();
	                String type = bookTo.getType();
	                intent.putExtra("bookId", bookId);
	                intent.putExtra("bookName", bookName);
	                intent.putExtra("type", type);
	                startActivity(intent);
                }
                
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
        // The dialog field is replaced on every call, and the dismiss calls act on the latest one.
        dialog = new Dialog(this,R.style.dialog);
        dialog.setContentView(dialogView);
        dialog.show();
      //设置窗体背景透明度
        new DialogWindowHelper().dimBackground(dialog);
        // A tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
	}
	
	
	
	
/**
 * list Adapter
 *
 */
	@SuppressLint("UseSparseArrays")
	public class ChapterAdapter extends BaseAdapter {

		/**
		 * Tick state is keyed by each chapter's database id, not by row position, so it stays with
		 * the chapter when the list is reversed.
		 */
		private HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();

		/**
		 * Seeds every current chapter as unticked.
		 */
		public ChapterAdapter(JsonTO bookJson) {
			//chapterAdapter集合初始数据
			for (int i = 0; i < downloadedChapters.size(); i++) {
				getCheckedMap().put(downloadedChapters.get(i).getId(), false);
			}
		}

		@Override
		public int getCount() {
			return downloadedChapters.size();
		}

		@Override
		public Object getItem(int position) {
			return downloadedChapters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public HashMap<Integer, Boolean> getCheckedMap() {
			return checkedMap;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// With a single chapter there is nothing to reorder, so the sort button is hidden.
			if(downloadedChapters.size()==1){
				sortButton.setVisibility(View.INVISIBLE);
			}
			
			ChapterViewHolder holder = null;
			if (convertView == null) {
				holder = new ChapterViewHolder();
				convertView = layoutInflater2.inflate(
						R.layout.downloaded_chapters_listview_item, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.downloaded_chapter_title);
				holder.deleteCheckBox = (CheckBox) convertView
						.findViewById(R.id.downloadedContentIsDelete);
				holder.promptView = (ImageView)convertView.findViewById(R.id.downloaded_detail_prompt);
				convertView.setTag(holder);
			} else {
				holder = (ChapterViewHolder) convertView.getTag();
			}
			// Recycled rows may still show the prompt for an earlier chapter, so it is hidden
			// first and shown again only when the condition below holds.
			holder.promptView.setVisibility(View.GONE);
			if (downloadedChapters.size() > 0) {
				final AddedToDownloadTO chapter = downloadedChapters.get(position);
				// The colour is reset for the same reason before read chapters are greyed.
				holder.titleView.setTextColor(getResources().getColor(R.color.black));
				String currentChapterID = chapter.getChapterID();
		        if (readChapterIds.contains(currentChapterID)) {
		            holder.titleView.setTextColor(getResources().getColor(R.color.gray_light));
		        }
				int totalNumber = chapter.getTotalNumber();
				int downloadedNumber = chapter.getDownloadedNumber();
				// Shows the re-download prompt when the total is more than 5% but less than 30% of
				// the downloaded count, outside edit mode. For example, downloaded 100 and total
				// 20 passes (20 > 5 and 20 < 30), while total 3 or 40 does not. A downloaded count
				// of 0 never passes.
				if(totalNumber > 0.05 * downloadedNumber
						&& totalNumber < 0.3 * downloadedNumber
						&& !editMode){
					holder.promptView.setVisibility(View.VISIBLE);
					holder.promptView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showReDownloadDialog(chapter,downloadBook);
						}
					});
				}
				holder.titleView.setText(chapter.getTitle());
			}

			if (editMode) {
				holder.deleteCheckBox.setVisibility(View.VISIBLE);
			} else {
				holder.deleteCheckBox.setVisibility(View.INVISIBLE);
			}

			// A new listener is set on each bind because a recycled holder may now show a
			// different position.
			holder.deleteCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						getCheckedMap().put(downloadedChapters.get(position).getId(), true);
						checkedCount++;
					} else {
						getCheckedMap().put(downloadedChapters.get(position).getId(), false);
						checkedCount--;
					}
					// Keeps the select-all box in step with checkedCount; ticking the last of 4
					// rows brings the count to 4 and checks the box.
					if (checkedCount == downloadedChapters.size()) {
						selectAllCheckBox.setChecked(true);
					} else {
						selectAllCheckBox.setChecked(false);
					}
				}
			});
			// Set after the listener: setChecked does not fire an OnClickListener, so this only
			// restores the box from checkedMap without touching checkedCount.
			holder.deleteCheckBox.setChecked(getCheckedMap().get(downloadedChapters.get(position).getId()));
			return convertView;
		}

		/**
		 * 列表项视图缓存
		 */
		private class ChapterViewHolder {
			TextView titleView;
			CheckBox deleteCheckBox = null;
			ImageView  promptView = null;
		}
	}

/**
 * 反序
 *
 * 
 */
	private void convertChapterList() {
		// Reverses downloadedChapters in place through a copy, so the adapter, which reads the
		// same list, sees the new order; [3, 2, 1] becomes [1, 2, 3].
		List<AddedToDownloadTO> chapters = new ArrayList<AddedToDownloadTO>();
		chapters.addAll(downloadedChapters);
		downloadedChapters.clear();
		for (int i = chapters.size()-1; i >=0; i--) {
			
			downloadedChapters.add(chapters.get(i));
		}
	}

	
	
	@Override
	protected int setContentLayout() {
		return R.layout.activity_downloaded_detial;
	}


	@Override
	public void notifyDataSetChanged(JsonTO t, int requestTag) {
		// Kept for convertDownLoadTOJson, which passes it to the reader when online.
		this.bookJson = t;
		// The file rewrite runs on a new thread so the disk work stays off the caller's thread.
		new Thread(new Runnable(){

			@Override
			public void run() {
				
					updateBookInfo(bookJson);
			}}).start();
		
	}
	
	private JsonTO readBookFromFile() {
		return (JsonTO) BookInfoStore.readBookInfo(bookId, type);
	}
	
	/**
	 * The stored copy for bookId and type is removed first, then bookTo is saved in its place.
	 */
	private void updateBookInfo(JsonTO bookTo) {
		BookInfoStore.deleteBookInfo(bookId,type);
		BookInfoStore.saveBookInfo(bookTo,type);
	}
	
	/**
	 * Fills the reader's bundle with the book JSON and the index of the chosen chapter among its
	 * children. It prefers the fetched bookJson when online and falls back to the stored copy
	 * otherwise.
	 */
	private void convertDownLoadTOJson(AddedToDownloadTO chapter,
			Bundle bundle) {
		// Stays 0 when no child chapter matches, so the bundle then points at the first child.
		int position = 0;
		List<String> contentList = getContents(chapter);
		if(NetworkChecker.isNetworkAvailable(this) && bookJson!=null){
			// Chapter IDs must be integer strings, or parseInt throws NumberFormatException.
			// Children with ids 101, 102 and 103 and chapter "102" give position 1.
			int currentChapterId = Integer.parseInt(chapter.getChapterID());
			JsonTO to = bookJson;
			// bookJson itself is changed, so the page list set here stays on it until a later
			// click overwrites it.
			to.setMangaContent(contentList);
			List<JsonTO> jsonChapters = to.getChild();
			
			if(jsonChapters != null){
				for (int i = 0; i < jsonChapters.size(); i++) {
					JsonTO childChapter = jsonChapters.get(i);
					if (currentChapterId == childChapter.getId()) {
						childChapter.setMangaContent(contentList);
						position = i;
						break;
					}
				}
			}
			bundle.putInt(ExtraKeys.EXTRA_POSITION, position);
			bundle.putSerializable(ExtraKeys.EXTRA_JSON_TO, to);
			bundle.putBoolean("fromDownloadWithNet", true);
		}else{
			// Offline, or before the fetch arrives, the book JSON saved by updateBookInfo is used.
			JsonTO to = readBookFromFile();
			if(to == null){
				// With no stored book, a minimal JSON is built from the page list, the chapter
				// title as summary, its type and no children. It is flagged "fromDownload" and no
				// position is put.
				to = new JsonTO();
				to.setMangaContent(contentList);
				to.setSummary(chapter.getTitle());
				to.setType(chapter.getType());
				to.setChild(new ArrayList<JsonTO>());
				bundle.putSerializable(ExtraKeys.EXTRA_JSON_TO, to);
				bundle.putBoolean("fromDownload", true);
			}else{
				// Same child lookup as the online branch, run on the stored copy.
				int currentChapterId = Integer.parseInt(chapter.getChapterID());
				to.setMangaContent(contentList);
				List<JsonTO> jsonChapters = to.getChild();
				if(jsonChapters!=null){
					for (int i = 0; i < jsonChapters.size(); i++) {
						JsonTO childChapter = jsonChapters.get(i);
						if (currentChapterId == childChapter.getId()) {
							childChapter.setMangaContent(contentList);
							position = i;
							break;
						}
					}
				}
				bundle.putInt(ExtraKeys.EXTRA_POSITION, position);
				bundle.putSerializable(ExtraKeys.EXTRA_JSON_TO, to);
				bundle.putBoolean("fromDownloadWithNet", true);
			}
		}
	}

	/**
	 * Reads the chapter's pages from local storage, using the book name passed in the intent
	 * rather than the chapter's own.
	 */
	private List<String> getContents(
			AddedToDownloadTO chapter) {
		return ChapterContentLoader.loadContents(
				this,
				chapter.getResource(),
				getIntent().getStringExtra("bookName"), chapter.getChapterID());
	}

/**
 * 删除
 *
 *
 */
	public void deleteDownloadCharpter() {

		// Sized for every entry in checkedMap, so when only some are ticked the slots past idIndex
		// stay null in the array passed to deleteByIds. Callers remove the same chapters from
		// downloadedChapters themselves, as clickListener does.
		Integer[] ids = new Integer[chapterAdapter.getCheckedMap().size()];
		int idIndex = 0;

		Set<Map.Entry<Integer, Boolean>> entrySet = chapterAdapter
				.getCheckedMap().entrySet();
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
			@SuppressWarnings("unchecked")
			Entry<Integer, Boolean> entry = (Entry<Integer, Boolean>) iterator
					.next();
			if (entry.getValue()) {
				ids[idIndex] = entry.getKey();
				idIndex++;
				// Each ticked chapter is looked up by its database key so its files and saved page
				// list are removed before the rows.
				List<AddedToDownloadTO> chapters = downloadChapterDao.findByKey(entry.getKey());
				if(chapters!=null && chapters.size()>0){
					AddedToDownloadTO chapter = chapters.get(0);
					delPath(chapter);
					DownloadInfoStore.deleteInfo(chapter.getResource(), chapter.getBookName(),
							chapter.getChapterID(), chapter.getRootDir());
				}
			}
		}
		// All ticked rows are removed from the database in one call, after their files.
		downloadChapterDao.deleteByIds(ids);
	}

/**
 * 删除缓存文件
 * @param chapter
 *
 *
 */
	private void delPath(AddedToDownloadTO chapter) {
		ChapterContentLoader.removeChapterFiles(chapter);
	}
	
	
/**
 * listener
 *
 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Sets the fix-recent-info preference before opening the reader.
			SharedPrefs.putDefaultPreference(DownLoadedDetialActivity.this, PrefKeys.KEY_FIX_RECENT_INFO, true);
			AddedToDownloadTO chapter = downloadedChapters.get(position);
			    Bundle bundle = new Bundle();
		        Intent intent = null;
		        // Fiction opens the text reader; any other type opens the picture reader.
		        if (ExtraKeys.EXTRA_TYPE_FICTION.equals(type)) {
		            intent = new Intent(DownLoadedDetialActivity.this,
		                    CartoonTextActivity.class);
		        } else {
		            intent = new Intent(DownLoadedDetialActivity.this,
		                    CartoonPictureActivity.class);
		        }
		        bundle.putString(ExtraKeys.EXTRA_TITLE, chapter.getTitle());
		        bundle.putString(ExtraKeys.EXTRA_CARTOON_PICTURE_TITLE, bookName);// 书籍Title
		        bundle.putString(ExtraKeys.EXTRA_TYPE, type);
		        // The chapter ID must be numeric here too, or Long.parseLong throws.
		        bundle.putLong(ExtraKeys.EXTRA_ID, Long.parseLong(chapter.getChapterID()));
		        bundle.putString(ExtraKeys.EXTRA_CURRENT_DOWNLOAD_CHAPTER, chapter.getChapterNumber());
		        convertDownLoadTOJson(chapter, bundle);
		        
		        intent.putExtras(bundle);
		        // Request code 1; onActivityResult only checks the result code and reloads the
		        // list when it is 101.
		        startActivityForResult(intent, 1);
		}
	};

	
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onScrollStateChanged(AbsListView arg0, int state) {
			switch (state) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Only the idle state saves the position, so the values come from where the scroll
				// came to rest.
				scrollPosition = chaptersListView.getFirstVisiblePosition();
				View view = chaptersListView.getChildAt(0);
				// The offset is the first row's top in pixels, negative when that row is partly
				// scrolled off, and 0 when there are no rows.
				scrollOffset = view == null ? 0 : view.getTop();
				break;
			}
		}
	};
	
	private OnClickListener clickListener = new OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.showBack:
				// Returns 101, the same result code this screen treats as a reload signal in
				// onActivityResult.
				setResult(101);
				finish();
				break;
			case R.id.showDownloadTrash:
				// The first press only enters edit mode; the second press deletes what is ticked
				// and leaves edit mode.
				if (!editMode) {
					downloadTrashIcon
							.setImageResource(R.drawable.action_bar_trash_open);
					selectAllCheckBox.setVisibility(View.VISIBLE);
					editMode = true;
				} else {

					// Deletes files and rows first, while checkedMap still holds the ticks used
					// below.
					deleteDownloadCharpter();
					// Walks from the end so removing an item does not shift the indices still to
					// be visited.
					for (int i = downloadedChapters.size()-1; i>=0; i--) {
						if (chapterAdapter.getCheckedMap().get(downloadedChapters.get(i).getId())) {
							downloadedChapters.get(i).setIschecked(false);
							downloadedChapters.remove(i);
						}
					}
					selectAllCheckBox.setVisibility(View.INVISIBLE);
					downloadTrashIcon.setImageResource(R.drawable.action_bar_trash);
					editMode = false;
					checkedCount = 0;
				}
				// Refreshes the rows in both branches so the checkboxes appear, or disappear along
				// with the deleted rows.
				chapterAdapter.notifyDataSetChanged();
				break;
			case R.id.showDownloadInfo:
				Intent intent = new Intent(DownLoadedDetialActivity.this,
						DetailActivity.class);
				Bundle bundle = new Bundle();
				// bookId must be numeric, or Long.parseLong throws.
				bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, Long.parseLong(bookId));
				bundle.putString(ExtraKeys.EXTRA_TYPE, type);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.downloadedTitleSort:
				// Both branches reverse the list; the flag only records which way it now runs.
				if (sortDescending) {
					sortDescending = false;
					convertChapterList();
				} else {
					sortDescending = true;
					convertChapterList();
				}
				chapterAdapter.notifyDataSetChanged();
				break;
			case R.id.deleteDownloadedTitleCB:
				// Ticking select-all marks every chapter and sets checkedCount to the list size.
				if (selectAllCheckBox.isChecked()) {
					for (int i = 0; i < downloadedChapters.size(); i++) {
						chapterAdapter.getCheckedMap().put(downloadedChapters.get(i).getId(), true);
					}
					checkedCount = downloadedChapters.size();
					chapterAdapter.notifyDataSetChanged();
				} else {
					// Unticking clears only the ticked chapters and decrements checkedCount once
					// for each, so the count drops to 0 when it matched the ticks.
					for (int i = 0; i < downloadedChapters.size(); i++) {
						if (chapterAdapter.getCheckedMap()
								.get(downloadedChapters.get(i).getId())) {
							chapterAdapter.getCheckedMap().put(
									downloadedChapters.get(i).getId(),
									false);
							checkedCount--;
						}
					}
					chapterAdapter.notifyDataSetChanged();
				}
				break;
			// The re-download dialog's left button.
			case R.id.alertDialogNo:
				if (dialog != null) {
                    dialog.dismiss();
                }
				break;
			}
		}
		
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event sets result 101 and finishes; super still handles the key
		// afterwards, and its result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			setResult(101);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked; 101 reloads the chapters from the database, re-sorted
		// highest first, and rebuilds the list.
		switch (resultCode) {
		case 101:
			initChapters();
			initViews();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the adapter over the current downloadedChapters each time the screen resumes
        // and restores the saved scroll place.
        initViews();
    }
	
}
