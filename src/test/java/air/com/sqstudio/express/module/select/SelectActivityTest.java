/*
 * Opens SelectActivity, taps the fourth courier row (index 3) and checks the result. The activity
 * must set result code 1, put that row's Courier code in the "company" extra, and finish.
 */
package air.com.sqstudio.express.module.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.Courier;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
    @Test
    public void tapReturnsTheCourierCode() {
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview_content);
        // The expected code is read from the adapter's own item, so the test holds whatever order
        // the list has.
        shadowOf(list).performItemClick(3);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(((Courier) list.getAdapter().getItem(3)).code, shadowOf(activity).getResultIntent().getStringExtra("company"));
        assertTrue(activity.isFinishing());
    }
}
