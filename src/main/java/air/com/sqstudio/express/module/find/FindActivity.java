/*
 * Hosts a tabbed feed of joke, bored and girl posts, where each tab is a RecyclerView that pages
 * comments from the server and mixes native express ads in with them. The activity wires a
 * ViewPager to a TabLayout through FindPagerAdapter, which turns each pager position into a
 * section number for PlaceholderFragment.newInstance. The fragment maps that number to a post
 * category and an ad slot. In each fragment, loadNextPage appends parsed comments to a
 * FindAdapterBase subclass and then requests four ads, which onADLoaded inserts into the same item
 * list. The fragment and adapter share adIndexMap so a closed ad's row can be found and removed,
 * and the activity listens on EventBus for account events that close it.
 */
package air.com.sqstudio.express.module.find;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.ads.AdConfig;
import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.comment.PicComment;
import air.com.sqstudio.express.common.comment.TextComment;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.setting.OtherSetting;
import air.com.sqstudio.express.common.ui.AppActivity;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.common.util.HttpClientUtil;
import air.com.sqstudio.express.module.company.IndexCompanyActivity;
import air.com.sqstudio.express.module.index.IndexActivity;
import air.com.sqstudio.express.module.input.IndexInputActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom-bar buttons jump to the query, send and index screens; the find button itself is shown
 * only while the find setting is on.
 */
public class FindActivity extends AppActivity implements View.OnClickListener {

    private ViewPager viewPager;
    /**
     * True during the two seconds after a back press that found no fragment to pop; a second press
     * inside that window exits the app.
     */
    private boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.container);
        // A limit of 2 keeps up to two pages on each side of the current one alive; with at most
        // three tabs, switching tabs does not tear down a fragment and repeat its first load.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);


        tabLayout.setupWithViewPager(viewPager);
        initPager();
        // Must be paired with the unregister in onDestroy; while registered, onEventMainThread
        // receives AccountEvent posts.
        EventBus.getDefault().register(this);

        findViewById(R.id.btn_category_query).setOnClickListener(this);
        findViewById(R.id.btn_category_send).setOnClickListener(this);
        findViewById(R.id.btn_category_index).setOnClickListener(this);

        OtherSetting otherSetting = App.getInstance().orderManager.getSettingsStore().otherSetting;

        // The setting is read once here; a later change reaches this screen only through
        // TYPE_FIND_SETTING_CHANGED, which closes it when find is turned off.
        findViewById(R.id.btn_category_find).setVisibility(otherSetting.getOpenFind() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.logDebug("count : " + viewPager.getChildCount());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_category_query:
                // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition, so moving between the
                // bottom-bar screens looks like a tab switch.
                startActivity(new Intent(this, IndexInputActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.btn_category_send:
                startActivity(new Intent(this, IndexCompanyActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.btn_category_index:
                startActivity(new Intent(this, IndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first pops a fragment from the back stack; the double-press exit logic runs
        // only when nothing was popped.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            if (!exitPending) {
                exitPending = true;
                App.showToast(getString(R.string.tips_next_click_exit));
                // The flag clears itself after 2000 ms, so a second press later than that shows
                // the toast again instead of exiting.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            } else {
                App.getInstance().exitApp();
            }
        }
    }

    /**
     * EventBus calls this on the main thread because of its onEventMainThread name. TYPE_BACK
     * always closes the screen; TYPE_FIND_SETTING_CHANGED re-reads the setting and closes only if
     * find was switched off.
     */
    public void onEventMainThread(AccountEvent event) {
        App.logDebug("event back : " + event.getType());
        if (event.getType().equals(AccountEvent.TYPE_BACK)) {
            finish();
        }else if(event.getType().equals(AccountEvent.TYPE_FIND_SETTING_CHANGED) ){
            OtherSetting otherSetting = App.getInstance().orderManager.getSettingsStore().otherSetting;
            if(!otherSetting.getOpenFind()){
               finish();
            }
        }
    }

    private void initPager() {
        FindPagerAdapter adapter = new FindPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the fragment manager and reuses them, so
     * getItem runs for a position only when no fragment for it exists yet.
     */
    private class FindPagerAdapter extends FragmentPagerAdapter {
        FindPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 become section numbers 1, 2 and 3, which the fragment maps to
            // Joke, Bored and Girl.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            boolean showGirl = false;

            OtherSetting otherSetting = App.getInstance().orderManager.getSettingsStore().otherSetting;
            boolean findGirlEnabled = App.getInstance().services.orderStats.findGirlEnabled;
            // The third tab is counted only when both the user's setting and the service flag
            // allow it; otherwise only the joke and bored tabs exist. Both values are re-read on
            // every call.
            showGirl = otherSetting.getOpenFindGirl() && findGirlEnabled;
            return showGirl ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem; any position outside 0 to 2 gets a
            // null title.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.txt_find_tile_joke);
                    break;
                case 1:
                    title = getString(R.string.txt_find_tile_bored);
                    break;
                case 2:
                    title = getString(R.string.txt_find_tile_girl);
                    break;
            }
            return title;
        }
    }

    /**
     * One feed per category. It keeps the next page number to request, the list of comments and
     * ads shown by its adapter, and every ad view it has received, so that they can be destroyed
     * along with it.
     */
    public static class PlaceholderFragment extends Fragment implements NativeExpressAD.NativeExpressADListener {

        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Next server page to request; it starts at 1 and advances only after a response parses.
         */
        private int page = 1;
        private ApiConstants.PostCategory type;
        private View placeholderView;
        private RecyclerView recyclerView;
        private LinearLayoutManager lm;
        /**
         * Set after the first page parses; onResume uses it to retry a first load that never
         * completed.
         */
        private boolean pageLoaded = false;
        private AdConfig.AdSlot adSlot;
        private NativeExpressAD nativeAD;
        private List<NativeExpressADView> adViews = new ArrayList<>();
        private FindAdapterBase adapter;
        /**
         * Maps each ad view to its row in the adapter's list and is shared with the adapter. Each
         * bind of an ad row rewrites its entry, and onADClosed reads the entry to find the row to
         * remove.
         */
        private HashMap<NativeExpressADView, Integer> adIndexMap = new HashMap<>();
        /**
         * Blocks overlapping requests; it is set before each request and cleared in onFinish,
         * which runs after both success and failure.
         */
        private boolean loadingInProgress = false;
        private View loadingView;

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_find, container, false);
            // Section numbers are 1 to 3 (pager position plus one). Any other value leaves type
            // and adSlot unset.
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            if (sectionNumber == 1) {
                type = ApiConstants.PostCategory.Joke;
                adSlot = AdConfig.AdSlot.FIND_JOKE;
            } else if (sectionNumber == 2) {
                type = ApiConstants.PostCategory.Bored;
                adSlot = AdConfig.AdSlot.FIND_BORED;
            } else if (sectionNumber == 3) {
                type = ApiConstants.PostCategory.Girl;
                adSlot = AdConfig.AdSlot.FIND_GIRL;
            }

            loadingView = v.findViewById(R.id.ly_loading_info);
            recyclerView = (RecyclerView) v.findViewById(R.id.listview_content);
            recyclerView.setHasFixedSize(true);
            lm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(lm);

            // Only Joke gets the text adapter; Bored, Girl and an unset type all use the picture
            // adapter.
            if (type == ApiConstants.PostCategory.Joke) {
                adapter = new JokeAdapter(new ArrayList<Object>(), adIndexMap);
            } else {
                adapter = new FindPicAdapter(new ArrayList<Object>(), adIndexMap);
            }
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Fires when the last visible position exceeds the count minus two, which
                    // means the final row is on screen; with 20 items that is position 19 > 18.
                    // Repeated scroll events while a request is pending are dropped by
                    // loadingInProgress.
                    if (lm.findLastVisibleItemPosition() > (lm.getItemCount() - 2)) {//触底了
                        App.logDebug("buttom");
                        loadNextPage();
                    }
                }
            });

            // The list stays hidden behind the loading view until the first page arrives.
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            // loadAd must run before loadNextPage because the success handler calls
            // nativeAD.loadAD and needs the loader to exist.
            loadAd();
            loadNextPage();

            return v;
        }

        private void loadAd() {
            // The ad height is 300 for screens within 4 pixels of 720 wide, 326 near 1080 wide,
            // and 340 otherwise.
            int adHeight = 340;
            float scale = getResources().getDisplayMetrics().density;
            int screenWidth = CommonUtils.getScreenWidth(getContext());
            if (Math.abs(screenWidth - 720) < 5) {
                adHeight = 300;
            } else if (Math.abs(screenWidth - 1080) < 5) {
                adHeight = 326;
            }

            App.logDebug("ad_height : " + adHeight + "  screen_width： " + screenWidth + "   " + scale);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The width is the pixel width divided by density, so a 1080-pixel screen at density 3
            // asks for a 360 by 326 ad.
            ADSize adSize = new ADSize((int) (dm.widthPixels / scale), adHeight);
            String posId = AppServices.getInstance().adConfig.getSlotId(adSlot);
            String appId = AppServices.getInstance().adConfig.gdtAppId;
            // This only builds the loader, with this fragment as its listener; ads are requested
            // after each page of comments loads.
            nativeAD = new NativeExpressAD(getActivity(), adSize, appId, posId, this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Retries a first load that has not succeeded; if a request is still in flight,
            // loadNextPage returns at once.
            if (!pageLoaded) {
                loadNextPage();
            }
            // The enum name goes into the page tag, for example Find_Joke, and is paired with
            // onPageEnd in onPause.
            MobclickAgent.onPageStart("Find_" + type);
        }

        @Override
        public void onPause() {
            super.onPause();
            MobclickAgent.onPageEnd("Find_" + type);
        }

        private void loadNextPage() {
            if (loadingInProgress) {
                return;
            }
            loadingInProgress = true;

            String url = ApiConstants.getCommentsUrl(type, page);
            App.logDebug(url);
            HttpClientUtil.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray jcomments = response.getJSONArray("comments");
                        if (type == ApiConstants.PostCategory.Joke) {
                            List<TextComment> comments = new ArrayList<>();
                            for (int i = 0; i < jcomments.length(); i++) {
                                TextComment comment = new TextComment(jcomments.getJSONObject(i));
                                comments.add(comment);
                            }
                            App.logDebug("load page : " + page);

                            // Recording the count before appending lets the notification cover
                            // just the new rows; for example, 20 comments added on top of 20
                            // produce an insert at 20 with count 20.
                            int insertStart = adapter.getItemCount();
                            adapter.addItems(comments);
                            adapter.notifyItemRangeInserted(insertStart, comments.size());
                            // Four ads are requested per page; they arrive later in onADLoaded and
                            // are placed among the newest rows.
                            nativeAD.loadAD(4);
                        } else {
                            List<PicComment> comments = new ArrayList<>();
                            for (int i = 0; i < jcomments.length(); i++) {
                                PicComment comment = new PicComment(jcomments.getJSONObject(i));
                                comments.add(comment);
                            }
                            App.logDebug("load page : " + page);
                            int insertStart = adapter.getItemCount();
                            adapter.addItems(comments);
                            adapter.notifyItemRangeInserted(insertStart, comments.size());
                            nativeAD.loadAD(4);
                            App.logDebug("[Fra] count" + recyclerView.getChildCount());
                        }
                        // Reached only when parsing succeeds. On a JSONException the page number
                        // stays the same and the loading view remains, so the next call asks for
                        // the same page again.
                        pageLoaded = true;
                        page = page + 1;

                        loadingView.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    loadingInProgress = false;
                }
            });
        }

        @Override
        public void onNoAD(AdError adError) {
            // No ads are inserted for this page; the comments loaded without them stay as they
            // are.
            App.logDebug(String.format("onNoAD, error code: %d, error msg: %s",
                    adError.getErrorCode(), adError.getErrorMsg()));
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            App.logDebug("onADLoaded: " + list.size());
            // Every loaded batch is kept, so onDestroy destroys the ads of all pages.
            adViews.addAll(list);
            for (int i = 0; i < list.size(); i++) {
                App.logDebug("AD :" + i + "width:" + list.get(i).getWidth() + " height:" + list.get(i).getHeight());
                // Positions are counted back from the current end, which is re-read after each
                // insert. With 20 rows and four ads, the inserts land at 18, 16, 14 and 12, and
                // the ads end up at 12, 15, 18 and 21 of 24 rows, three apart. The map values
                // stored here are the insert positions; binding later replaces them with the
                // current index.
                int adPos = adapter.getItemCount() - 2 - i * 3;
                // Limiting adPos to between 1 and count minus 2 means a row always sits on each
                // side of the inserted ad.
                if (adPos > 0 && adPos < adapter.getItemCount() - 1) {//不是第一个位置
                    adIndexMap.put(list.get(i), adPos);
                    adapter.addAd(adPos, list.get(i));
                    adapter.notifyItemRangeInserted(adPos, 1);

                }
            }
        }

        @Override
        public void onRenderFail(NativeExpressADView nativeExpressADView) {
            App.logDebug("onRenderFail: " + nativeExpressADView.toString());
        }

        @Override
        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
            App.logDebug("onRenderSuccess: " + nativeExpressADView.toString());
        }

        @Override
        public void onADExposure(NativeExpressADView nativeExpressADView) {
            App.logDebug("onADExposure: " + nativeExpressADView.toString());
        }

        @Override
        public void onADClicked(NativeExpressADView nativeExpressADView) {
            App.logDebug("onADClicked: " + nativeExpressADView.toString());
        }

        @Override
        public void onADClosed(NativeExpressADView nativeExpressADView) {
            App.logDebug("onADClosed: " + nativeExpressADView.toString());
            if (adapter != null) {
                // Uses the position that the last bind of this ad wrote into adIndexMap.
                int pos = adIndexMap.get(nativeExpressADView);
                adapter.removeAd(pos, nativeExpressADView);
            }
        }

        @Override
        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
            App.logDebug("onADLeftApplication: " + nativeExpressADView.toString());
        }

        @Override
        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
            App.logDebug("onADOpenOverlay: " + nativeExpressADView.toString());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            for (NativeExpressADView ad : adViews) {
                ad.destroy();
            }
        }
    }
}
