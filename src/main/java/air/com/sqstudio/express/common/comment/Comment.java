/*
 * Turns one JSON record into a comment model, with ids, author, votes and sub-comment count kept
 * as strings and a relative display time derived from the date. The JSONObject constructor calls
 * fromJson. Subclasses override it and call up to this version first, so one pass fills both base
 * and subclass fields. The CommentType constructor skips parsing and only sets the type.
 */
package air.com.sqstudio.express.common.comment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Comment {
    /**
     * Stays Normal for any comment built from JSON.
     */
    public CommentType type = CommentType.Normal;

    public String postId;
    public String commentId;
    public String votePositive;
    public String voteNegative;

    public String author;
    public String date;
    public String displayTime;
    public String subCommentCount;// 子评论数；

    public enum CommentType {
        AD,
        Normal
    }

    public Comment(CommentType type) {
        this.type = type;
    }
    public Comment(JSONObject json) {
        fromJson(json);
    }
    /**
     * Keys are read in order with getString, so a missing key throws, leaving that field and all
     * later ones unset; the exception is only printed.
     */
    public void fromJson(JSONObject json) {
        try {
            commentId = json.getString("comment_ID");
            postId=json.getString("comment_post_ID");
            author = json.getString("comment_author");
            date = json.getString("comment_date");
            formatDisplayTime(date);
            subCommentCount=json.getString("sub_comment_count");
            votePositive=json.getString("vote_positive");
            voteNegative=json.getString("vote_negative");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Buckets the age of the comment. Example: posted 90 minutes ago gives 5,400,000 ms, under one
     * day, so hour = 1 and "1小时前". Future dates show the raw string, and ages of eight days or
     * more show only the part before the first space.
     */
    private void formatDisplayTime(String commentDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(commentDate);
            long deltaDate =new Date().getTime() - date.getTime();
            if (deltaDate<0) {
                this.displayTime=commentDate;
            } else if(deltaDate< 60 *1000) {
                this.displayTime="刚刚";
            } else if(deltaDate< 60 *60 * 1000) {
                int minute =(int) (deltaDate/(60 * 1000));
                this.displayTime=minute+"分钟前";
            } else if(deltaDate< 24 *60 * 60 * 1000) {
                int hour =(int) (deltaDate/(60 * 60 * 1000));
                this.displayTime=hour+"小时前";
            } else if(deltaDate< 8 *24 * 60 * 60 * 1000) {
                int day =(int) (deltaDate/(24 * 60 * 60 * 1000));
                this.displayTime=day+"天前";
            } else {
                this.displayTime=commentDate.split(" ")[0];
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable date shows its part before the first space, or the whole string if it
            // has none.
            if (commentDate.contains(" ")) {
                this.displayTime=commentDate.split(" ")[0];
            } else {
                this.displayTime=commentDate;
            }
        }
    }
}
