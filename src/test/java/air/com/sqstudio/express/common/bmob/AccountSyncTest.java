/*
 * Drives BmobAccountManager against the backend under Robolectric and idles the main looper after
 * each asynchronous call so the client's callbacks run. The helpers write orders straight to the
 * backend and read them back as a sorted map, so the whole remote state can be compared as one
 * string. Sign-up comes from AccountJobsTest's shared helpers.
 */
package air.com.sqstudio.express.common.bmob;

import static air.com.sqstudio.express.module.account.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;

import android.os.Looper;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's refresh from the backend and the VIP waybill sync both ways. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    /**
     * The manager is a shared singleton, so each test ends signed out to keep the next test
     * independent.
     */
    @After
    public void logOut() {
        BmobAccountManager.getInstance().logout();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void remote(String uid, String number, String company, String note) {
        ServerOrderBean o = new ServerOrderBean();
        o.setUserObjectID(uid);
        o.setOrderCode(number);
        o.setCompanyID(company);
        o.setOrderNote(note);
        o.save();
    }

    /** Remote orders of the user: order id -> note. */
    static TreeMap<String, String> remoteOrders(String uid) {
        TreeMap<String, String> out = new TreeMap<>();
        BmobQuery<ServerOrderBean> q = new BmobQuery<>();
        q.addWhereEqualTo("UserObjectID", uid);
        // findObjects answers only through the listener; idle() below runs it so the map is filled
        // before it is returned.
        q.findObjects(new FindListener<ServerOrderBean>() {
            @Override
            public void done(List<ServerOrderBean> list, BmobException e) {
                for (ServerOrderBean o : list)
                    out.put(o.getOrderID(), o.getOrderNote());
            }
        });
        idle();
        return out;
    }

    @Test
    public void refreshTakesTheRemoteUserAndResetsAnExpiredVip() {
        signUpByPhone(phone());
        ServerUserBean change = new ServerUserBean();
        change.setNickName("Neo");
        // An end date one day (86,400,000 ms) in the past makes the VIP period expired.
        change.setAccountToDate(new BmobDate(new Date(System.currentTimeMillis() - 86400000L)));
        change.update(BmobAccountManager.getInstance().getCurrentUser().getObjectId(), new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
        // A fresh manager shows that refresh itself fetches the remote change, and the last
        // assertion uses yet another instance to show that the refreshed user outlasts the
        // instance that fetched it.
        BmobAccountManager m = new BmobAccountManager();
        m.refreshUserInfo();
        idle();
        assertEquals("Neo", m.getCurrentUser().getUserDisplayName());
        assertFalse(m.isVip2());
        assertEquals("Neo", new BmobAccountManager().getCurrentUser().getNickName());
    }

    @Test
    public void vipWaybillsSyncUpAndDown() {
        signUpByPhone(phone());
        BmobAccountManager m = BmobAccountManager.getInstance();
        String uid = m.getCurrentUser().getObjectId();
        WaybillManager w = WaybillManager.getInstance();
        Waybill changed = Waybill.create("1111111", "shunfeng");
        changed.setNote("new note");
        w.add(changed);
        w.add(Waybill.create("2222222", "yunda"));
        remote(uid, "1111111", "shunfeng", "old note");
        remote(uid, "3333333", "ems", "");
        m.syncOrdersToServer();
        idle();
        // Sync makes the remote match local: 1111111's note is overwritten, 2222222 is uploaded
        // with an empty note, and the remote-only 3333333 is gone. Keys are the company code
        // followed by the number.
        assertEquals("{shunfeng1111111=new note, yunda2222222=}", remoteOrders(uid).toString());

        remote(uid, "4444444", "ems", "from afar");
        // Pull brings the remote-only order into the local list together with its note.
        m.pullOrdersFromServer();
        idle();
        assertEquals("from afar", w.findByKey("ems4444444").getNote());
    }
}
