/*
 * Keeps the chosen courier company keys, stored as a JSON object with a "companys" array. load
 * appends to the list, and empty input or a parse error appends ten default keys. addCompany and
 * removeCompany set dirty only when the list really changes. serialize writes the list back under
 * the same key load reads.
 */
package air.com.sqstudio.express.common.setting;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanySetting extends Setting {
    private ArrayList<String> companies = new ArrayList<>();

    @Override
    public void load(String data) {
        if (data != null && data.length() > 0) {
            try {
                JSONObject json = new JSONObject(data);
                JSONArray array = json.getJSONArray("companys");
                for (int i = 0; i < array.length(); i++) {
                    String key = array.getString(i);
                    // Added without clearing the list or checking duplicates, so a second load
                    // doubles entries. After a parse error midway, the entries already added stay
                    // ahead of the defaults.
                    companies.add(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadDefaults();
            }
        } else {
            loadDefaults();
        }
    }

    public void removeCompany(String key) {
        if (companies.contains(key)) {
            // remove(Object) drops only the first matching entry.
            companies.remove(key);
            dirty = true;
        }
    }

    public void addCompany(String key) {
        if (!companies.contains(key)) {
            companies.add(key);
            dirty = true;
        }
    }

    public boolean hasCompany(String key) {
        return companies.contains(key);
    }

    private void loadDefaults() {
        String[] keys = new String[]{"shunfeng", "jd", "shentong", "yunda",
                "zhongtong", "zhaijisong", "tiantian", "yuantong", "suning", "ems"};
        Collections.addAll(companies, keys);
    }

    @Override
    public String serialize() {
        super.serialize();
        String data = "";
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (int i = 0; i < companies.size(); i++)
                array.put(companies.get(i));
            json.put("companys", array);
            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

}
