/*
 * Checks how TextComment and PicComment read a comment JSON object: the relative time label made
 * from comment_date, and which fields stay null when a key is missing.
 */
package air.com.sqstudio.express.common.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    private static String label(String date) throws Exception {
        return new TextComment(new JSONObject().put("comment_ID", "1").put("comment_post_ID", "2")
                .put("comment_author", "a").put("comment_date", date)).displayTime;
    }

    /**
     * Formats the moment that many seconds ago; a negative count gives a time in the future.
     */
    private static String ago(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    @Test
    public void dateLabels() throws Exception {
        // Expected labels by age: 30 s, 310 s (5 whole minutes), 13,200 s (3 whole hours), and 7
        // days plus an hour; at 9 days only the date part comes back, a future time comes back
        // whole, and other texts keep what comes before the first space.
        assertEquals("刚刚", label(ago(30)));
        assertEquals("5分钟前", label(ago(5 * 60 + 10)));
        assertEquals("3小时前", label(ago(3 * 3600 + 40 * 60)));
        assertEquals("7天前", label(ago(7 * 86400 + 3600)));
        String old = ago(9 * 86400);
        assertEquals(old.split(" ")[0], label(old));
        String future = ago(-3600);
        assertEquals(future, label(future));
        assertEquals("2016/5/1", label("2016/5/1 10:00"));
        assertEquals("yesterday", label("yesterday"));
    }

    @Test
    public void missingKeysLeaveLaterFieldsNull() throws Exception {
        // There is no comment_date, so every field read after the date stays null even though the
        // vote keys are present.
        JSONObject json = new JSONObject().put("comment_ID", "1").put("comment_post_ID", "2").put("comment_author", "a")
                .put("sub_comment_count", "0").put("vote_positive", "3").put("vote_negative", "4");
        TextComment text = new TextComment(json);
        assertEquals("a", text.author);
        assertNull(text.date);
        assertNull(text.displayTime);
        assertNull(text.votePositive);
        assertNull(text.content);
        // put changes json itself and returns it, so the final TextComment also sees the added
        // date and content.
        PicComment pic = new PicComment(json.put("comment_date", ago(30)).put("comment_content", "x"));
        assertEquals("4", pic.voteNegative);
        assertNull(pic.pictures);
        assertEquals("x", new TextComment(json).content);
    }
}
