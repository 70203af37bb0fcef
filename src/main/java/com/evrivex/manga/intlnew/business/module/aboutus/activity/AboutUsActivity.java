/*
 * Builds the About screen: it shows the app version and a short menu list whose entries depend on
 * getIsNeedOpenManga, and opens the matching detail screen when an item is tapped. initParams does
 * all view lookup and wiring after super.onCreate, then prepareActionBar sets the title, action
 * bar icons and drawer state. The menu titles and the click switch must stay in the same order,
 * since the switch maps list positions, not titles, to screens. The contact link opens a web page,
 * and the back key returns home instead of closing normally.
 */
package com.evrivex.manga.intlnew.business.module.aboutus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evrivex.manga.intlnew.R;
import com.evrivex.manga.intlnew.business.base.activity.BaseActivity;
import com.evrivex.manga.intlnew.business.base.app.BaseApplication;
import com.evrivex.manga.intlnew.business.module.fanwork.activity.FanworkActivity;
import com.evrivex.manga.intlnew.custom.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AboutUsActivity extends BaseActivity {
    private LinearLayout contactLayout;
    private CustomListView aboutList;
    private TextView contactLink;
    private TextView versionText;
    /**
     * Title string ids in list order; the array's length sets the number of rows.
     */
    private int[] itemTitleIds;
    /**
     * view list
     */
    private List<HashMap<String, Object>> menuItems;
    /**
     * Reused by every menu click; each branch overwrites it before startActivity.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        prepareActionBar();
    }

    @Override
    protected int setContentLayout() {
        return R.layout.activity_about_us;
    }

    /**
     * init parms
     */
    private void initParams() {
        contactLayout = (LinearLayout) findViewById(R.id.contactusLL);
        versionText = (TextView) findViewById(R.id.app_version);
        aboutList = (CustomListView) findViewById(R.id.about_list);
        contactLink = (TextView) findViewById(R.id.contact_evrivex);


        // When the flag is false only the disclaimer row is built. INVISIBLE hides the contact
        // block but keeps its space in the layout.
        if(!getIsNeedOpenManga()){
            contactLayout.setVisibility(View.INVISIBLE);
            itemTitleIds =
            new int[]{ R.string.disclaimer };
        }else{
            contactLayout.setVisibility(View.VISIBLE);
            itemTitleIds =
                    new int[]{R.string.announcement, R.string.version_declare,
                    R.string.disclaimer};
        }
        // If building the version string throws, the trace is printed and the text view keeps its
        // layout text.
        try {
            versionText.setText("V" + BaseApplication.getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener field is initialized when the activity object is constructed, so it is
        // already set here even though it is declared further down.
        contactLink.setOnClickListener(contactClickListener);

        // One map per title under the key item_name, which must match the from-key passed to
        // SimpleAdapter below.
        menuItems = new ArrayList<>();
        for (int i = 0; i < itemTitleIds.length; i++) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("item_name", getResources().getString(itemTitleIds[i]));
            menuItems.add(item);
        }
        aboutList.setAdapter(new SimpleAdapter(this, menuItems,
                R.layout.activity_about_us_list_item, new String[]{"item_name"},
                new int[]{R.id.about_us_list_item_name}));
        aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Branches on the same flag used to build itemTitleIds, so position 0 means the
                // disclaimer in one branch and the first of three rows in the other.
                if(!getIsNeedOpenManga()){
                    switch (arg2) {
                        case 0:// 免责声明
                            intent = new Intent(AboutUsActivity.this, DisclaimerActivity.class);
                            startActivity(intent);
                            break;

                        default:
                            break;
                    }
                }else{
                    switch (arg2) {
                        // Row 0 shows the announcement title but opens FanworkActivity.
                        case 0://投稿须知
                            intent = new Intent(AboutUsActivity.this, FanworkActivity.class);
                            startActivity(intent);
                            break;
                        case 1:// 版本声明
                            intent = new Intent(AboutUsActivity.this, VesionDeclare.class);
                            startActivity(intent);
                            break;
                        case 2:// 免责声明
                            intent = new Intent(AboutUsActivity.this, DisclaimerActivity.class);
                            startActivity(intent);
                            break;

                        default:
                            break;
                    }
                }
            }

        });
    }

    private View.OnClickListener contactClickListener = new View.OnClickListener() {

        Uri uri;
        Intent intent;

        @Override
        public void onClick(View v) {
            // This listener is only attached to contact_evrivex, so other ids are not expected
            // here.
            switch (v.getId()) {
                case R.id.contact_evrivex:
                    // Hands the link to whichever app handles ACTION_VIEW for it.
                    uri = Uri.parse("https://www.comics-app.example");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * prepare action bar
     */
    private void prepareActionBar() {
        String titleString = getResources().getString(R.string.aboutUsTitle);
        setupActionBarRightIcon(false, false, true, false);
        setActionTile(titleString);
        setDrawerLockModeUnlocked();
        setDrawerItemSelected(R.id.popUpMangaTubeAboutUs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the key-down half of back is handled. Returning true keeps super from running its
        // default back handling, so goHome replaces it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goHome();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
