/*
 * Adds the list of picture strings from the "pics" array, read during the same fromJson pass after
 * the base fields.
 */
package air.com.sqstudio.express.common.comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicComment extends Comment {
    public List<String> pictures;

    public PicComment(JSONObject json) {
        super(json);
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            JSONArray items =json.getJSONArray("pics");
            // Presized to the array length; if "pics" is absent the exception is printed and
            // pictures is not assigned.
            pictures=new ArrayList<String>(items.length());
            for (int index=0;index<items.length();index++) {
                pictures.add(items.getString(index));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
