/*
 * Lists the downloaded books of one type; a subclass supplies the type through getBookType, and it
 * filters both database queries. On view creation the views are bound, chapters with status "3"
 * are loaded and turned into a book list, and either the empty-state text or the list is shown.
 * The list is then sorted by the saved sort preference and handed to the adapter. The adapter also
 * gets the chapter DAO and this fragment, so it can call back into the public methods here.
 * Tapping a row opens the detail screen for a result, and a returned result code of 101 reruns the
 * whole load.
 */
package com.evrivex.manga.intlnew.business.module.download.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.fragment.BaseFragment;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.download.activity.DownLoadedDetialActivity;
import com.evrivex.manga.intlnew.business.module.download.adapter.DownloadedBookAdapter;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadBookDao;
import com.evrivex.manga.intlnew.business.module.download.dao.DownloadChapterDao;
import com.evrivex.manga.intlnew.business.module.download.to.AddedToDownloadTO;
import com.evrivex.manga.intlnew.business.module.download.to.DownloadBookTo;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloadFragmentView extends BaseFragment {

    private   DownloadBookDao         bookLoader;
    private   DownloadChapterDao             chapterLoader;

    private TextView noDownloadMangaTV;
    private ListView listView;
    private List<DownloadBookTo> bookList;
    private List<AddedToDownloadTO> chapterList;
    private DownloadedBookAdapter adapter;


    @Override
    public View onCreateView(    final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.download_manga_fragment, null);

        layoutInflater = inflater;

        // Views must be bound first because downloadedBooksInfoView toggles their visibility, and
        // loading must precede initListView, which sorts bookList with the DAO created during
        // loading.
        initParams(rootView);

        loadDownloadData();
        initListView();

        return rootView;

    }

    /**
     * Recreates both DAOs and the book list on every call, so a reload after a returned result
     * starts from fresh objects.
     */
    private void loadDownloadData() {

        bookList = new ArrayList<>();
        bookLoader = new DownloadBookDao(requestManager);
        chapterLoader = new DownloadChapterDao(requestManager);

        downloadedBooksInfoView();
    }

    public void downloadedBooksInfoView() {

        // status "3": chapters whose download has finished
        chapterList = chapterLoader.findChaptersByStatusAndType(
                "3",getBookType());

        // Books are resolved from the finished-chapter list, so bookList depends on the chapter
        // query just above.
        bookList = bookLoader.findBooksByAddedItems(chapterList, getBookType());

        if (bookList.size() != 0) {

            noDownloadMangaTV.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {

            noDownloadMangaTV.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

        }
    }

    private void initParams(View rootView) {

        noDownloadMangaTV
                = (TextView) rootView.findViewById(R.id.noDownloaded);
        listView = (ListView) rootView.findViewById(R.id.downloadMangaLV);
    }

    /**
     * The sort key is read as an Integer with R.string.favorites_sort_atoz as its default, and the
     * list that sortBooks returns goes to a newly built adapter.
     */
    private void initListView() {
        int selSort = (Integer) SharedPrefs.getDefaultPreference(context,
                PrefKeys.KEY_DOWNLOADED_SORT, R.string.favorites_sort_atoz);
        List<DownloadBookTo> downloadingList = bookLoader.sortBooks(bookList,
                selSort);
        adapter = new DownloadedBookAdapter(downloadingList,
                getActivity(),chapterLoader,this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

    }
    protected abstract String getBookType();

    public void notifyDataSetChangedView() {
        int selSort = (Integer) SharedPrefs.getDefaultPreference(context,
                PrefKeys.KEY_DOWNLOADED_SORT, R.string.favorites_sort_atoz);
        List<DownloadBookTo> downloadingList = bookLoader.sortBooks(bookList,
                selSort);
        // Only the in-memory bookList is re-sorted and the database is not re-read; if there is no
        // adapter yet, the call ends without updating anything.
        if(null == adapter){

          return;
        }
        adapter.setBookList(downloadingList);

    }

    /**
     * 跳到下载详细
     */
    public void gotoDownloadedDetial(String bookId, String bookName, String type, boolean isDelete) {

        Intent intent = new Intent(activity, DownLoadedDetialActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("bookName", bookName);
        intent.putExtra("type", type);
        intent.putExtra("isDelete", isDelete);
        // Request code 1 is not checked on return, because onActivityResult acts on the result
        // code alone.
        startActivityForResult(intent, 1);

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            DownloadBookTo bean = bookList.get(position);
            if (bean.getBookID().toString() != null) {
                gotoDownloadedDetial(bean.getBookID().toString(), bean.getTitle(), bean.getType(), false);
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only result code 101 triggers a reload, which rebuilds the data and a new adapter; every
        // other code leaves the list as it is.
        switch (resultCode){
            case 101:
                loadDownloadData();
                initListView();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
