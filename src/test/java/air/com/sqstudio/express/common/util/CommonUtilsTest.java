/*
 * Checks the CommonUtils text rules and its yyyy-MM-dd HH:mm:ss dates. The text rules cover email,
 * 11-digit mobile numbers where a 12 prefix is refused, length over five, and finding phone
 * numbers in text. The date checks cover parsing, formatting and the same-day test.
 */
package air.com.sqstudio.express.common.util;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Test
    public void textRules() {
        assertTrue(CommonUtils.isEmail("a.b@mail.example.cn"));
        assertFalse(CommonUtils.isEmail("a.b@mail") || CommonUtils.isEmail("ab.example.cn"));
        assertTrue(CommonUtils.isValidPhone("13812345678"));
        assertFalse(CommonUtils.isValidPhone("12812345678") || CommonUtils.isValidPhone("1381234567") || CommonUtils.isValidPhone("138123456789"));
        assertFalse(CommonUtils.hasMoreThanFiveChars("abcde"));
        assertTrue(CommonUtils.hasMoreThanFiveChars("abcdef"));
        // The pattern passes over the long tracking number and finds the mobile number, then the
        // landline with its area code.
        Matcher m = CommonUtils.getPhonePattern().matcher("单号SF123456789012 派件13812345678，客服021-12345678");
        assertTrue(m.find());
        assertEquals("13812345678", m.group());
        assertTrue(m.find());
        assertEquals("021-12345678", m.group());
        assertFalse(m.find());
    }

    @Test
    public void dateRules() {
        Date d = CommonUtils.parseDate("2020-01-02 23:59:58");
        assertEquals("2020-01-02 23:59:58", CommonUtils.formatDate(d));
        // A date with slashes does not parse and gives null rather than an exception.
        assertNull(CommonUtils.parseDate("2020/01/02"));
        assertTrue(CommonUtils.isSameDay(d.getTime(), CommonUtils.parseDate("2020-01-02 00:00:00").getTime()));
        // 23:59:58 plus 2 s is 00:00:00 of the next day, so the days differ.
        assertFalse(CommonUtils.isSameDay(d.getTime(), d.getTime() + 2000));
    }
}
