/*
 * Tests of the courier company list: CompanyAdapter's sections, made of a favourites section
 * titled "♥" followed by initial-letter sections, the header states PinnedHeaderListView uses to
 * pin and push its header, and favourites edited in edit mode being kept across app restarts.
 * adapter() idles the main looper before reading the list's adapter so that posted work has run.
 * IndexCompanyActivityTest also uses it. The restart checks call App.onCreate again on the same
 * database and then build a fresh activity.
 */
package air.com.sqstudio.express.module.company;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.ui.list.PinnedHeaderListView;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
    /**
     * Package-private and static so the other activity test in this package can share it.
     */
    static CompanyAdapter adapter(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return (CompanyAdapter) ((PinnedHeaderListView) a.findViewById(R.id.listview_content)).getAdapter();
    }

    @Test
    public void sectionsGroupTheListAndTheHeaderPinsOnScroll() {
        CompanyActivity a = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        CompanyAdapter ad = adapter(a);
        Object[] titles = ad.getSections();
        // Section 0 starts at row 0, so the start of section 1 equals the number of favourite
        // rows; on a first start that is the 10 defaults.
        int favs = ad.getPositionForSection(1), n = ad.getCount();
        assertEquals("♥", titles[0]);
        assertEquals(10, favs); // the default favourites
        // Every row must lie between its section's start and the next section's start. For the
        // last section, getPositionForSection(s + 1) is -1, which is accepted only when s is the
        // last title. Favourite rows are subscribed; the other rows' initial must match their
        // section title.
        for (int i = 0; i < n; i++) {
            int s = ad.getSectionForPosition(i), next = ad.getPositionForSection(s + 1);
            assertTrue(ad.getPositionForSection(s) <= i && (next == -1 ? s == titles.length - 1 : i < next));
            if (i < favs) assertTrue(ad.getCompany(i).isSubscribed());
            else assertEquals(titles[s], String.valueOf(ad.getCompany(i).initial));
        }
        // Positions and sections past the end map to -1.
        assertEquals(-1, ad.getSectionForPosition(n));
        assertEquals(-1, ad.getPositionForSection(titles.length));
        // Header state is 1 at an ordinary row, 2 at the last row of a section whose successor
        // pushes the header up, 1 at the very last row because no section follows, and 0 for
        // position -1.
        assertEquals(1, ad.getHeaderState(0));
        assertEquals(2, ad.getHeaderState(favs - 1));
        assertEquals(1, ad.getHeaderState(n - 1));
        assertEquals(0, ad.getHeaderState(-1));

        PinnedHeaderListView list = (PinnedHeaderListView) a.findViewById(R.id.listview_content);
        // The header is inflated and pinned by hand so the test can read its text and top
        // directly.
        View header = LayoutInflater.from(a).inflate(R.layout.listview_head, list, false);
        TextView text = (TextView) header.findViewById(R.id.list_header_text);
        list.setPinnedHeaderView(header);
        // With the last favourite row scrolled 60 px above the top, the next section's header
        // pushes the pinned header up. Its top becomes negative while it still shows the
        // favourites title.
        list.setSelectionFromTop(favs - 1, -60); // the last favourite, scrolled partly away
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("♥ 常用公司", text.getText().toString());
        assertTrue(header.getTop() < 0);
        // At the first row of the A section, the header shows "A" and sits flush at top 0.
        list.setSelection(favs);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", text.getText().toString());
        assertEquals(0, header.getTop());
    }

    @Test
    public void favouritesToggledInEditModeAreSavedForTheNextStart() {
        App app = App.getInstance();
        CompanyActivity a = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        CompanyAdapter ad = adapter(a);
        // The edit action enters edit mode, which makes the favourite button visible on each row.
        a.findViewById(R.id.action_edit).performClick();
        assertEquals(View.VISIBLE, ad.getView(0, null, null).findViewById(R.id.btn_fav).getVisibility());
        // Clicking the button on the first 10 rows unsubscribes the 10 default favourites; then
        // the row holding "ups" is found by its registry entry and subscribed.
        for (int i = 0; i < 10; i++) ad.getView(i, null, null).findViewById(R.id.btn_fav).performClick();
        int ups = ad.getCompanies().indexOf(app.courierRegistry.findByCode("ups"));
        ad.getView(ups, null, null).findViewById(R.id.btn_fav).performClick();
        // The rows are not re-sorted during edit mode, so the favourites section still ends at 10.
        assertEquals(10, ad.getPositionForSection(1)); // rows stay put until edit mode ends
        // Leaving edit mode rebuilds the list, so the adapter is fetched again: "ups" is now the
        // only favourite and comes first.
        a.findViewById(R.id.action_edit).performClick();
        ad = adapter(a);
        assertEquals(View.INVISIBLE, ad.getView(0, null, null).findViewById(R.id.btn_fav).getVisibility());
        assertEquals("ups", ad.getCompany(0).code);
        assertEquals(1, ad.getPositionForSection(1));

        // After the restart the favourites are read back from the database. With one favourite,
        // section 1 is "A".
        app.onCreate(); // a new start on the same database
        ad = adapter(Robolectric.buildActivity(CompanyActivity.class).setup().get());
        assertEquals("ups", ad.getCompany(0).code);
        assertEquals("A", ad.getSections()[1]);

        // Removing the last favourite leaves no "♥" section, so section 0 becomes "A".
        a = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        a.findViewById(R.id.action_edit).performClick();
        adapter(a).getView(0, null, null).findViewById(R.id.btn_fav).performClick();
        a.findViewById(R.id.action_edit).performClick();
        assertEquals("A", adapter(a).getSections()[0]);
        app.onCreate(); // no favourites left stays so, without the defaults coming back
        assertEquals("A", adapter(Robolectric.buildActivity(CompanyActivity.class).setup().get()).getSections()[0]);
    }

    /**
     * A code with its own drawable gets its icon; "ups" falls back to the default icon.
     */
    @Test
    public void companyIconOrTheDefault() {
        assertEquals(R.drawable.icon_company_shunfeng, App.getInstance().getCompanyIconId("shunfeng"));
        assertEquals(R.drawable.icon_company_default, App.getInstance().getCompanyIconId("ups"));
    }
}
