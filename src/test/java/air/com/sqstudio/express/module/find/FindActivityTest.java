/*
 * Tests of the find screen, whose tabs show pages of posts fetched from a local HTTP server that
 * StandIn.start serves from JSON written in a temporary folder. setUp writes 15 joke posts, 2
 * picture posts and 3 girl-picture posts and turns the find switch on. The checks cover the first
 * page of each tab, ad rows that FindAdapterBase mixes into the items, loading the next page on
 * scroll, removing a closed ad's row, and the screen finishing when the switch goes off. A full
 * joke page holds 14 items, 10 posts and 4 ads, which is the count the helpers wait for.
 */
package air.com.sqstudio.express.module.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.StandIn;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.setting.OtherSetting;
import air.com.sqstudio.express.module.index.IndexActivity;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private OtherSetting settings;

    /** n posts by a1..an, post i dated i hours (and a minute) ago, with a text or a picture. */
    private static JSONArray posts(int n, String pic) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray posts = new JSONArray();
        for (int i = 1; i <= n; i++) {
            JSONObject post = new JSONObject().put("comment_ID", "" + i).put("comment_post_ID", "9")
                    .put("comment_author", "a" + i).put("sub_comment_count", "0").put("vote_positive", "1")
                    .put("vote_negative", "0").put("comment_content", "joke " + i)
                    .put("comment_date", format.format(new Date(System.currentTimeMillis() - i * 3600000L - 60000)));
            posts.put(pic == null ? post : post.put("pics", new JSONArray().put(pic)));
        }
        return posts;
    }

    @Before
    public void setUp() throws Exception {
        String pic = "http://i.jandan.net/pics/1.png";
        File dir = StandIn.dataDir(tmp.getRoot(), null, new JSONObject().put("duan", posts(15, null))
                .put("pic", posts(2, pic)).put("ooxx", posts(3, pic)).toString());
        // Copies the picture file into the data directory's pics folder so a request for the
        // picture path finds a file.
        Files.copy(new File("stubs/standin/data/pics/1.png").toPath(), new File(dir, "pics/1.png").toPath());
        server = StandIn.start(dir);
        settings = App.getInstance().orderManager.getSettingsStore().otherSetting;
        settings.setOpenFind(true);
    }

    @After
    public void tearDown() {
        // Stops the server after each test with no delay, so the next setUp can start a new one.
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Each idles first so the pager has attached its fragments, then finds the page by the tag
     * FragmentPagerAdapter gives it: "android:switcher:" plus the container id and the tab index.
     */
    private static FindActivity.PlaceholderFragment page(FindActivity find, int tab) {
        idle();
        return (FindActivity.PlaceholderFragment) find.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
    }

    private static RecyclerView list(FindActivity find, int tab) {
        return (RecyclerView) page(find, tab).getView().findViewById(R.id.listview_content);
    }

    /**
     * The one-element array lets the lambda below read the list and also hands it back to the
     * caller. Waiting for 14 items means the first page of 10 posts and 4 ads has arrived.
     */
    private static FindActivity openJokes(RecyclerView[] joke) throws Exception {
        FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
        joke[0] = list(find, 0);
        StandIn.idleUntil(() -> joke[0].getAdapter().getItemCount() == 14);
        idle();
        return find;
    }

    /**
     * Lists the positions of ad rows as a string, for example "[2, 5, 8, 11]".
     */
    private static String ads(RecyclerView list) {
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == FindAdapterBase.TYPE_AD) {
                ads.add(i);
            }
        }
        return ads.toString();
    }

    /**
     * Depth-first, each TextView's text plus a space. The children of a ViewGroup are visited only
     * while that group is shown, so text inside hidden groups is left out.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String texts = "";
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void findOpensFromBottomBarWithFirstPageOfEachTab() throws Exception {
        settings.setOpenFindGirl(true);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        View button = index.findViewById(R.id.btn_category_find);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // FindActivity is built from the intent the index screen actually sent.
        FindActivity find = Robolectric.buildActivity(FindActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        TabLayout tabs = (TabLayout) find.findViewById(R.id.tabs);
        assertEquals("段子无聊图美图", "" + tabs.getTabAt(0).getText() + tabs.getTabAt(1).getText() + tabs.getTabAt(2).getText());
        RecyclerView joke = list(find, 0), pic = list(find, 1), girl = list(find, 2);
        // Waits for 14 joke items, 4 girl-picture items (3 posts plus 1 ad) and 2 picture rows
        // laid out as child views.
        StandIn.idleUntil(() -> joke.getAdapter().getItemCount() == 14 && girl.getAdapter().getItemCount() == 4
                && pic.getChildCount() == 2);
        // Fresco loads the row's picture from the stand-in.
        StandIn.idleUntil(() -> ((SimpleDraweeView) pic.getChildAt(0).findViewById(R.id.my_image_view)).getHierarchy().hasImage());
        assertEquals("@a1 1小时前 joke 1 ", texts(joke.getChildAt(0)));
        // The picture row shows author and age; its content text is not among the shown texts.
        assertEquals("@a2 2小时前 ", texts(pic.getChildAt(1)));
        // Four ads per page, every third row from the end, none first or last.
        assertEquals("[2, 5, 8, 11]", ads(joke));
        assertEquals("[1]", ads(girl));
        assertEquals("[]", ads(pic));
    }

    @Test
    public void scrollLoadsNextPageThenEmptyPagePastEnd() throws Exception {
        RecyclerView[] joke = new RecyclerView[1];
        FindActivity find = openJokes(joke);
        FindAdapterBase adapter = (FindAdapterBase) joke[0].getAdapter();
        // Position 2 holds the first page's first ad. Giving it a child view lets the test see its
        // destruction later, when the child count drops to 0.
        NativeExpressADView firstPageAd = (NativeExpressADView) adapter.items.get(2);
        firstPageAd.addView(new View(find));
        joke[0].scrollBy(0, 100000);
        // The second page brings the remaining 5 posts and 4 more ads: 14 + 5 + 4 = 23.
        StandIn.idleUntil(() -> adapter.getItemCount() == 14 + 5 + 4);
        joke[0].scrollBy(0, 100000);
        // Past the end no post is added (the page's ads still are, as coded).
        StandIn.idleUntil(() -> adapter.getItemCount() == 23 + 4);
        int posts = 0;
        for (Object item : adapter.items) {
            posts += item instanceof NativeExpressADView ? 0 : 1;
        }
        // Counting non-ad items gives the 15 posts written in setUp, so no post was repeated.
        assertEquals(15, posts);
        // Leaving the page destroys the ads of every page, not only the last one's.
        find.getSupportFragmentManager().beginTransaction().remove(page(find, 0)).commitNow();
        assertEquals(0, firstPageAd.getChildCount());
    }

    @Test
    public void closingAnAdRemovesItsRow() throws Exception {
        RecyclerView[] joke = new RecyclerView[1];
        FindActivity find = openJokes(joke);
        FindAdapterBase adapter = (FindAdapterBase) joke[0].getAdapter();
        // Item 5 is the second ad. Closing it removes the row and shifts the later ads up one
        // place: [2, 5, 8, 11] becomes [2, 7, 10].
        Object ad = adapter.items.get(5);
        joke[0].scrollToPosition(5);
        idle();
        page(find, 0).onADClosed((NativeExpressADView) ad);
        assertEquals("[2, 7, 10]", ads(joke[0]));
        assertFalse(adapter.items.contains(ad));
    }

    @Test
    public void findClosesWhenFindSwitchGoesOff() throws Exception {
        FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
        // The girl-picture tab is off by default, so only two tabs show.
        assertEquals(2, ((TabLayout) find.findViewById(R.id.tabs)).getTabCount());
        // The event alone does not close the screen while the switch is still on; with the switch
        // off, the same event finishes the activity once the looper idles.
        EventBus.getDefault().post(new AccountEvent(AccountEvent.OPEN_FIND_CHANGED));
        assertFalse(find.isFinishing());
        settings.setOpenFind(false);
        EventBus.getDefault().post(new AccountEvent(AccountEvent.OPEN_FIND_CHANGED));
        idle();
        assertTrue(find.isFinishing());
    }
}
