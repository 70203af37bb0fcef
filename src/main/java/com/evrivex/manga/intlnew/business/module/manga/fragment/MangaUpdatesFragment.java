/*
 * Shows the most recently updated manga as a paged three-column grid. prepareData requests a page
 * from the update endpoint, and the callback from getCallback copies the returned items and
 * appends one native-ad entry when an ad is available before calling notifyDataChange. processData
 * replaces the adapter's items for page 1 and appends them for later pages. A tap on an ad entry
 * opens the ad's click URL, and a tap on any other entry opens DetailActivity for that book. After
 * a load, a share prompt can appear once, and image loading is paused while the grid scrolls.
 */
package com.evrivex.manga.intlnew.business.module.manga.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.adapter.BaseRecyclerAdapter;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.base.fragment.BaseRecyclerViewFragment;
import com.evrivex.manga.intlnew.business.base.to.ApplovinTO;
import com.evrivex.manga.intlnew.business.util.AdvertManager;
import com.evrivex.manga.intlnew.business.util.ImageLoaderHelper;
import com.evrivex.manga.intlnew.business.util.SharedPrefs;
import com.evrivex.manga.intlnew.business.common.task.RetrieveDataService;
import com.evrivex.manga.intlnew.business.common.to.JsonTO;
import com.evrivex.manga.intlnew.business.module.common.ExtraKeys;
import com.evrivex.manga.intlnew.business.module.common.PrefKeys;
import com.evrivex.manga.intlnew.business.module.manga.adapter.MangaStaggerAdapter;
import com.evrivex.manga.intlnew.business.module.manga.activity.DetailActivity;
import com.evrivex.manga.intlnew.business.module.manga.activity.MangaActivity;
import com.evrivex.manga.intlnew.custom.recyclerview.RefreshRecyclerView;
import com.evrivex.manga.intlnew.custom.share.CustomSharePanel;
import com.evrivex.manga.intlnew.custom.share.ShareContent;
import com.evrivex.manga.intlnew.dataanalyse.AnalyticsReporter;
import com.evrivex.manga.intlnew.usertools.DataCallback;

import java.util.ArrayList;
import java.util.List;

public class MangaUpdatesFragment extends BaseRecyclerViewFragment<JsonTO> {

    /**
     * Host activity set through setActivity; it is the context for requests, the grid layout
     * manager, preferences, the ad lookup, the share dialog and the detail intent.
     */
    protected MangaActivity activity;

    public void setActivity(MangaActivity activity) {
        this.activity = activity;
    }


    /**
     * Number of grid columns handed to GridLayoutManager, so each row holds three items.
     */
    protected int columns = 3;

    @Override
    protected void prepareData(final DataCallback<JsonTO> callback) {
        // Page 1 uses the bare site path; later pages add a slash and the page number, so page 3
        // ends in "/3".
        if (pageNumber == 1) {
            new RetrieveDataService(activity, callback).requestData("http://b.example/mangaapi/android/manga/lastUpdate" + BaseApplication.getInstance().getSitePath(), "2");
        } else {
            new RetrieveDataService(activity, callback).requestData("http://b.example/mangaapi/android/manga/lastUpdate" + BaseApplication.getInstance().getSitePath() + "/" + pageNumber, "2");
        }
    }

    @Override
    protected View headView() {
        return null;
    }

    @Override
    protected DataCallback getCallback() {
        return new DataCallback() {
            @Override
            public void notifyData(Object data) {
                handleResponse((JsonTO) data);
            }

            public void handleResponse(JsonTO resTO) {
                // The ad is appended only when the page has items; a null or empty child list
                // reaches notifyDataChange unchanged.
                List<JsonTO> init_list = resTO.getChild();
                if (null != init_list && !init_list.isEmpty()) {
                    // Items are copied into a new ArrayList so the ad entry is added to a list
                    // this code created rather than to the list getChild returned.
                    List<JsonTO> list=new ArrayList<JsonTO>();
                    list.addAll(init_list);

                    // append a native ad as an extra grid item
                    ApplovinTO appLovinTo = AdvertManager.getListNativeAd(activity);
                    if (appLovinTo!=null){
                        // Ad fields are stored in JsonTO slots: call-to-action text as author,
                        // click URL as keyword, impression tracking URL as summary; the "applovin"
                        // type is the marker onViewItemClick checks.
                        JsonTO appTo=new JsonTO();
                        appTo.setImageUrl(appLovinTo.imageUrl);
                        appTo.setTitle(appLovinTo.title);
                        appTo.setAuthor(appLovinTo.ctaText);
                        appTo.setType("applovin");
                        appTo.setKeyword(appLovinTo.clickUrl);
                        appTo.setSummary(appLovinTo.impressionTrackingUrl);
                        list.add(appTo);
                    }
                    resTO.setChild(list);
                }
                notifyDataChange(resTO);

                // Defaults are prompt enabled and an entry count of 0, so the prompt needs a
                // stored count of at least 2 with the flag still true, for example count 2 and
                // flag unset shows it.
                boolean showDialog= (boolean) SharedPrefs.getDefaultPreference(activity,PrefKeys.KEY_POPUP_SHARE_SHOW,true);
                int enterCount= (int) SharedPrefs.getDefaultPreference(activity,PrefKeys.KEY_ENTER_COUNT,0);

                if (enterCount>1 && showDialog){
                    try {
                        showIsShareDialog();
                        // The flag is cleared only when showIsShareDialog returns normally; if it
                        // throws, the flag stays true and a later load tries again.
                        SharedPrefs.putDefaultPreference(activity,PrefKeys.KEY_POPUP_SHARE_SHOW,false);
                    }catch (Throwable ex){

                    }
                }
            }

            @Override
            public void onRequestFailed(Exception e) {
                onRequestFailedProcess(e);
            }
        };
    }

    @Override
    protected int processData(JsonTO data) {
        // Returns -1 when there are no items, otherwise the item count; for example, 12 items on
        // page 2 are appended and 12 is returned.
        int count = -1;
        if (null != data && null != data.getChild() && data.getChild().size() > 0) {
            count = data.getChild().size();
            if (pageNumber == 1) {
                adapter.setData(data.getChild());
            } else {
                adapter.appendData(data.getChild());
            }
        }
        return count;
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new GridLayoutManager(activity,columns);
    }

    MangaStaggerAdapter adapter2;
    @Override
    protected BaseRecyclerAdapter<JsonTO> getAdapter() {
        // The adapter is also kept in adapter2 because onViewItemClick reads the clicked item from
        // it.
        adapter2 = new MangaStaggerAdapter(getActivity());
        return adapter2;
    }

    @Override
    protected void setRefreshRecyclerView(RefreshRecyclerView rv) {
        // The flag key is the site path followed by the update-flag key, so each site has its own
        // flag, set to true every time the list view is set up.
        SharedPrefs.putDefaultPreference(getActivity(), BaseApplication.getInstance().getSitePath() +PrefKeys.KEY_UPDATE_FLAG, true);
        AnalyticsReporter.reportAction(activity, "page", "updates", 1, "read");
        // Eight off-screen item views are cached, and nested scrolling is turned off for this
        // list.
        rv.setItemViewCacheSize(8);
        rv.setNestedScrollingEnabled(false);

        // Idle resumes image loading, while dragging, settling and any other state pause it;
        // imagesPaused ensures each pause or resume call happens once per change rather than on
        // every state event.
        rv.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //resume load image
                        if (imagesPaused) {
                            ImageLoaderHelper.getInstance().resumeLoading();
                            imagesPaused = false;
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        //pause load image when scroll
                        if (!imagesPaused) {
                            imagesPaused = true;
                            ImageLoaderHelper.getInstance().pauseLoading();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        if (!imagesPaused) {
                            imagesPaused = true;
                            ImageLoaderHelper.getInstance().pauseLoading();
                        }
                        break;
                    default:
                        if (!imagesPaused) {
                            imagesPaused = true;
                            ImageLoaderHelper.getInstance().pauseLoading();
                        }

                }
            }
        });
    }

    @Override
    protected String retrieveUrl() {
        return "";
    }

    /**
     * Shared between the scroll listener's state changes so they know whether loading is currently
     * paused.
     */
    boolean imagesPaused = false;

    @Override
    protected void onViewItemClick(RecyclerView.ViewHolder itemHolder, int position) {

        // The position indexes adapter2's items directly; the appended ad entry sits after that
        // page's manga items.
        JsonTO savebooks = adapter2.getItems().get(position);
        // The type check ignores case, and ad entries open the click URL that handleResponse
        // stored in the keyword slot.
        if ("applovin".equalsIgnoreCase(savebooks.getType())){
            AppLovinSdkUtils.openUrl(activity,savebooks.getKeyword(), AppLovinSdk.getInstance(activity));
        }else {
            Bundle bundle = new Bundle();
            bundle.putLong(ExtraKeys.EXTRA_BOOK_ID, savebooks.getId());
            bundle.putString(ExtraKeys.EXTRA_TYPE, savebooks.getType());
            // The first child's position is passed as the latest chapter only when the entry has
            // at least one child.
            if (null != savebooks.getChild() && savebooks.getChild().size() > 0) {
                bundle.putString(ExtraKeys.EXTRA_LATEST_UPDATE_CHAPTER, savebooks.getChild().get(0).getPosition());
            }
            Intent detailIntent = new Intent(activity, DetailActivity.class);
            detailIntent.putExtras(bundle);
            startActivity(detailIntent);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Kept in a field so dialogClickListener can dismiss the dialog it shows.
     */
    protected Dialog dialog;

    @SuppressLint("InflateParams")
    private void showIsShareDialog() {
        View view = LayoutInflater.from(activity).inflate(
                R.layout.alert_dialog, null);
        TextView title = (TextView) view
                .findViewById(R.id.alertDialogTitle);
        TextView content = (TextView) view
                .findViewById(R.id.alertDialogcontent);
        TextView no = (TextView) view
                .findViewById(R.id.alertDialogNo);
        TextView yes = (TextView) view
                .findViewById(R.id.alertDialogYes);
        title.setText(getString(R.string.share_app));
        content.setText(getString(R.string.share_dialog_content));
        no.setText(getString(R.string.dialogNegativeButton));
        yes.setText(getString(R.string.share_name));
        no.setOnClickListener(dialogClickListener);
        yes.setOnClickListener(dialogClickListener);
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(view);
        dialog.show();
        // Touches outside the dialog don't close it, so the two buttons are the intended way out.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Both buttons dismiss the dialog first; only the yes button then opens the share panel.
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.alertDialogYes:
                    dialog.dismiss();
                    share();
                    break;
                case R.id.alertDialogNo:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Builds a link share whose title, description, URL and icon all come from string resources,
     * then shows it in the custom share panel.
     */
    private void share() {
        ShareContent content = new ShareContent();
        content.setPanelMode(ShareContent.SharePanelMode.Normal);
        content.setContentMode(ShareContent.ShareContentMode.link);
        content.setTitle(getString(R.string.share_app_content_title));
        content.setDescription(getString(R.string.share_app_content_description));
        content.setLink(getString(R.string.share_app_content_url));
        content.setImageUrl(getString(R.string.share_app_imageurl_icon));
        CustomSharePanel panel = new CustomSharePanel(activity, activity, content, R.string.share_app, null);
        panel.show();
    }
}
