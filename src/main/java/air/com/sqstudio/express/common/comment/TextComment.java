/*
 * Adds the "comment_content" text, read after the base fields in the same fromJson pass; the type
 * constructor builds an instance without any JSON.
 */
package air.com.sqstudio.express.common.comment;

import org.json.JSONException;
import org.json.JSONObject;

public class TextComment extends Comment {
    public String content;

    public TextComment(JSONObject json) {
        super(json);
    }
    public TextComment(CommentType type) {
        super(type);
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            content = json.getString("comment_content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
