/*
 * Checks how a Waybill reads courier JSON and what it reports afterwards. It reads two list shapes
 * (ischeck/com and status/companytype) and a signed-query shape, and the tests check when it asks
 * for a refresh and which update time becomes its sign time. Each test builds its own Waybill,
 * feeds it literal JSON with a chosen update time, and then reads back the key, the signed flag,
 * the traces and the times.
 */
package air.com.sqstudio.express.common.courier;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaybillTest {
    /**
     * Two traces listed newest first; the test expects item 0 (time t2) to be the one marked
     * first.
     */
    private static final String TRACES = "[{time:'t2',context:'b'},{time:'t1',context:'a'}]";

    /**
     * Builds a status/companytype body with no traces where only the status varies; in these tests
     * 6 counts as signed and 0 does not.
     */
    private static String flat(int status) {
        return "{status:" + status + ",nu:'N1',companytype:'ems',data:[]}";
    }

    @Test
    public void readsBothShapes() {
        Waybill w = new Waybill();
        // The key is company then number, so yunda and N1 give yundaN1, and ischeck '1' marks the
        // waybill signed.
        assertTrue(w.updateFromJson("{ischeck:'1',nu:'N1',com:'yunda',data:" + TRACES + "}", 1));
        assertEquals("yundaN1 true 2", w.getKey() + " " + w.isSigned() + " " + w.getTraces().size());
        assertTrue(w.getTraces().get(0).isFirst() && !w.getTraces().get(1).isFirst());
        // Same trace count: no change reported, old items kept.
        assertFalse(w.updateFromJson("{status:5,nu:'N2',companytype:'ems',data:" + TRACES + "}", 1));
        // Status 5 clears signed and the key still moves to emsN2, but the kept first trace still
        // carries the signed flag from the earlier update.
        assertEquals("emsN2 false true", w.getKey() + " " + w.isSigned() + " " + w.getTraces().get(0).isSignedFlag());

        // Number and company come in as arguments, and the inner data.status text decides whether
        // the waybill is signed.
        assertTrue(w.updateFromSignedJson("{status:1,data:{status:'已签收',messages:[{time:'t',context:'c'}]}}", "N3", "shunfeng"));
        assertEquals("shunfengN3 true c", w.getKey() + " " + w.isSigned() + " " + w.getTraces().get(0).getContext());
        // A status text other than the signed one clears the flag; the return value is not
        // checked.
        w.updateFromSignedJson("{status:1,data:{status:'派件中',messages:[]}}", "N3", "shunfeng");
        assertFalse(w.isSigned());
    }

    @Test
    public void needsRefreshWhenNeverUpdatedOrStaleAndOpen() {
        // An update stamped 301 seconds back counts as stale, while one stamped now does not.
        long old = System.currentTimeMillis() - 301 * 1000;
        Waybill w = new Waybill("N1", "ems");
        assertTrue(w.needsRefresh());
        w.updateFromJson(flat(0), System.currentTimeMillis());
        assertFalse(w.needsRefresh());
        w.updateFromJson(flat(0), old);
        assertTrue(w.needsRefresh());
        // A deleted waybill does not ask for a refresh even though its update is stale.
        w.setDeleted(true);
        assertFalse(w.needsRefresh());
        w.setDeleted(false);
        // Status 6 marks it signed, so a stale signed waybill is skipped as well.
        w.updateFromJson(flat(6), old);
        assertFalse(w.needsRefresh());
    }

    @Test
    public void signTimeIsTheFirstSignedUpdate() {
        Waybill w = new Waybill();
        w.updateFromJson(flat(0), 500);
        assertEquals(0, w.getSignTime());
        // The first signed update, at 1000, sets the sign time; the later one at 2000 leaves it as
        // it is.
        w.updateFromJson(flat(6), 1000);
        w.updateFromJson(flat(6), 2000);
        assertEquals(1000, w.getSignTime());
    }
}
