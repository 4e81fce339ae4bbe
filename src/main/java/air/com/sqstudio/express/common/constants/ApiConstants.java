/*
 * App-wide constants: numeric limits and delays, enums for post categories, order status filters
 * and account types, URL prefixes for a remote posts-and-comments API, and helpers that append a
 * page or post id to those prefixes. AccountType labels and ORDER_TYPE_NAMES are read from string
 * resources through App.getInstance when the class or enum is initialized, so the App instance
 * must exist before either is first touched.
 */
package air.com.sqstudio.express.common.constants;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;

public class ApiConstants {

    public final static int MAX_HISTORY_DAYS = 7;

    public final static int SUCCESS_CODE = 200;
    /**
     * 1000 ms × 60 × 5 = 300,000 ms, i.e. five minutes.
     */
    public final static int CACHE_EXPIRE_MS = 1000 * 60 * 5;
    public final static int RETAIN_DAYS = 7;
    public final static String STATUS_OK = "200";
    public final static String STATUS_CREATED = "201";
    public final static String LIKE_SYMBOL = "♥";
    public final static int LIST_PAGE_SIZE = 1000;
    public final static int VIEW_MODE_LIST = 1;
    public final static int VIEW_MODE_GRID = 2;
    public final static int DELAY_MS_LONG = 4000;
    public final static int DELAY_MS_SHORT = 1500;
    public final static int GRID_COLUMNS = 4;
    public final static int PAGE_LIMIT = 10;

    public enum PostCategory
    {
        None,
        Bored,
        Joke,
        Girl,
    }

    /**
     * Filter for order lists; ALL selects every order, as the account manager's sync code uses.
     */
    public enum OrderStatus {
        ALL,
        ING,
        COMPLETE,
        RECYLE,
    }


    /**
     * code is the integer kept in a user's AccountType field. Declaration order matches code
     * order, which the account manager's accountLevels array relies on.
     */
    public enum AccountType {

        /**
         * Labels are resolved once, when the enum is first initialized.
         */
        NORMAL(0, App.getInstance().getString(R.string.account_type_normal)),
        EXP(1, App.getInstance().getString(R.string.account_type_exp)),
        SCORE(2, App.getInstance().getString(R.string.account_type_score)),
        PAY(3, App.getInstance().getString(R.string.account_type_pay)),
        FOREVER(4, App.getInstance().getString(R.string.account_type_forever)),;

        private final int    code;
        private final String label;

        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }


        AccountType(int code, String label) {
            this.code = code;
            this.label= label;
        }


    }


    public final static String AJAX_URL = "http://i.jandan.net/index.php?acv_ajax=true&option=";

    public final static String COMMENTS_LIST_URL_PREFIX = "http://jandan.duoshuo.com/api/threads/listPosts.json?thread_key=";
    public final static String PIC_COMMENTS_URL_PREFIX = "http://i.jandan.net/?oxwlxojflwblxbsapi=jandan.get_pic_comments&page=";
    public final static String OOXX_COMMENTS_URL_PREFIX = "http://i.jandan.net/?oxwlxojflwblxbsapi=jandan.get_ooxx_comments&page=";
    public final static String RECENT_POSTS_URL_PREFIX = "http://i.jandan.net/?oxwlxojflwblxbsapi=get_recent_posts&include=url,date,tags,author,title,comment_count,custom_fields&page=";
    public final static String RECENT_POSTS_URL_SUFFIX = "&custom_fields=thumb_c,views&dev=1";
    public final static String POST_DETAIL_URL_PREFIX = "http://i.jandan.net/?oxwlxojflwblxbsapi=get_post&id=";
    public final static String POST_CONTENT_SUFFIX = "&include=content";
    public final static String DUAN_COMMENTS_URL_PREFIX = "http://i.jandan.net/?oxwlxojflwblxbsapi=jandan.get_duan_comments&page=";
    public final static String COMMENT_COUNTS_URL_PREFIX = "http://jandan.duoshuo.com/api/threads/counts.json?threads=";

    public final static String TUCAO_URL = "http://i.jandan.net/tucao/3619987";


    /**
     * Mutable static strings that start empty.
     */
    public static String detectUrl ="";
    public static String lastCommentUrl ="";

    public static String altQueryUrl= "";

    public static String queryUrl= "";

    /**
     * Four labels in the same order as the four OrderStatus constants: all, in progress, checked,
     * recycled.
     */
    public static String[] ORDER_TYPE_NAMES={
            App.getInstance().getString(R.string.order_type_all),
            App.getInstance().getString(R.string.order_type_ing),
            App.getInstance().getString(R.string.order_type_checked),
            App.getInstance().getString(R.string.order_type_recyle),
    };


    /**
     * Page number sits between prefix and suffix, e.g. page 2 gives RECENT_POSTS_URL_PREFIX + "2"
     * + RECENT_POSTS_URL_SUFFIX.
     */
    public static String getRecentPostsUrl(long page) {
        return RECENT_POSTS_URL_PREFIX + page + RECENT_POSTS_URL_SUFFIX;
    }


    /**
     * Post id is followed by POST_CONTENT_SUFFIX so the content is included.
     */
    public static String getPostUrl(long postId) {
        return POST_DETAIL_URL_PREFIX + postId + POST_CONTENT_SUFFIX;
    }

    /**
     * Girl uses the OOXX prefix and Bored the PIC prefix; every other category, None and Joke
     * included, falls to the DUAN prefix. E.g. Joke with page 3 gives DUAN_COMMENTS_URL_PREFIX +
     * "3".
     */
    public static String getCommentsUrl(PostCategory category, long commentPage) {
        String commentUrl ;
        if (category == PostCategory.Girl) {
            commentUrl = OOXX_COMMENTS_URL_PREFIX + commentPage;
        } else if (category == PostCategory.Bored) {
            commentUrl = PIC_COMMENTS_URL_PREFIX + commentPage;
        } else {
            commentUrl = DUAN_COMMENTS_URL_PREFIX + commentPage;
        }
        return commentUrl;
    }


}
