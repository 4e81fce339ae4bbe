/*
 * Models one tracked shipment: its number, courier code, note, signed state, raw tracking JSON,
 * parsed trace steps, and delete, modify and timing fields. It is built by the factory methods,
 * from a database row, or from JSON. updateFromJson reads two JSON layouts and
 * updateFromSignedJson reads a third, all into the same fields. signTime records the first update
 * time at which the waybill was seen as signed, and needsRefresh uses updateTime.
 */
package air.com.sqstudio.express.common.courier;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.constants.ApiConstants;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Waybill {
	/**
	 * Parsed steps in JSON array order; only the item at index 0 is marked first.
	 */
	private ArrayList<TraceItem> traces;

	private String  number = "";
	private String  companyId = "";
	private String  note = "";
	private boolean signed = false;
	private String  jsonStr = "";
	private boolean deleted = false;
	private long    delTime = 0;
	private boolean modified = false;
	private long    modifiedTime = 0;
	private long    addTime = 0;
	private long    updateTime = 0;
	private long    signTime = 0;

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public Waybill() {
		this.traces = new ArrayList<TraceItem>();
	}

	public Waybill(String number, String companyId) {
		this.traces = new ArrayList<TraceItem>();
		this.number = number;
		this.companyId = companyId;
	}

	public static Waybill create(String number, String companyId) {
		Waybill w = new Waybill(number, companyId);
		w.addTime = System.currentTimeMillis();
		return w;
	}

	public static Waybill createWithTime(String number, String companyId, long addTime) {
		Waybill w = new Waybill(number, companyId);
		w.addTime = addTime;
		return w;
	}

	public static Waybill fromCursor(Cursor cursor) {
		Waybill w = new Waybill();
		w.loadFromCursor(cursor);
		return w;
	}

	/**
	 * Parses with updateTime 0, so needsRefresh returns true for the result and a signed waybill
	 * keeps signTime 0.
	 */
	public static Waybill fromJson(JSONObject object, long addTime) {
		Waybill w = new Waybill();
		w.updateFromJson(object.toString(), 0);
		w.addTime = addTime;
		return w;
	}

	/**
	 * The raw text and time are stored before parsing, even if parsing then fails. With an
	 * "ischeck" key the waybill is signed when it is "1" and the courier comes from "com";
	 * otherwise status 6 means signed and the courier comes from "companytype". Traces are
	 * rebuilt, and true is returned, only when the array length differs from the current list. On
	 * a JSONException, fields already set keep their new values.
	 */
	public boolean updateFromJson(String jsonStr, long updateTime) {
		this.jsonStr = jsonStr;
		this.updateTime = updateTime;
		boolean traceChanged = false;
		if (jsonStr != null && jsonStr.length() > 0) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				if (json.has("ischeck")) {
					this.signed = json.getString("ischeck").equals("1");
					this.number = json.getString("nu");
					this.companyId = json.getString("com");
				} else {
					this.signed = json.getInt("status") == 6;
					this.number = json.getString("nu");
					this.companyId = json.getString("companytype");
				}
				// signTime is set only once: the first signed update at time 5000 sets it to 5000,
				// and later updates leave it alone.
				if (this.isSigned() && this.signTime == 0) {
					this.signTime = updateTime;
				}
				JSONArray traces = json.getJSONArray("data");
				if (traces.length() != this.traces.size())
					traceChanged = true;
				if (traceChanged) {
					this.traces.clear();
					for (int i = 0; i < traces.length(); i++) {
						JSONObject o = traces.getJSONObject(i);
						this.traces.add(new TraceItem(o.getString("time"), o.getString("context"), i == 0, this.signed));
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return traceChanged;
	}

	// true when the JSON has no "data" array
	private boolean lacksDataArray(String jsonStr) {
		boolean result = true;
		try {
			JSONArray dataArray = new JSONObject(jsonStr).getJSONArray("data");
			if (dataArray != null) {
				result = false;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the layout whose "data" is an object. The waybill is signed when its status equals the
	 * fixed signed-for text, traces come from "messages", and the number and courier come from the
	 * arguments. updateTime becomes the current clock, and the same trace-length rule as
	 * updateFromJson applies.
	 */
	public boolean updateFromSignedJson(String jsonStr, String code, String companyId) {
		this.jsonStr = jsonStr;
		this.updateTime = System.currentTimeMillis();
		boolean traceChanged = false;
		if (jsonStr != null && jsonStr.length() > 0) {
			try {
				JSONObject dataObj = new JSONObject(jsonStr).getJSONObject("data");
				this.signed = dataObj.getString("status").equals("已签收");
				this.number = code;
				this.companyId = companyId;
				if (this.isSigned() && this.signTime == 0) {
					this.signTime = this.updateTime;
				}
				JSONArray traces = dataObj.getJSONArray("messages");
				if (traces.length() != this.traces.size())
					traceChanged = true;
				if (traceChanged) {
					this.traces.clear();
					for (int i = 0; i < traces.length(); i++) {
						JSONObject o = traces.getJSONObject(i);
						this.traces.add(new TraceItem(o.getString("time"), o.getString("context"), i == 0, this.signed));
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return traceChanged;
	}

	public boolean updateFromJsonNow(String jsonStr) {
		return this.updateFromJson(jsonStr, System.currentTimeMillis());
	}

	/**
	 * signTime is read before parsing so the one-time sign rule keeps the stored value. Rows whose
	 * JSON lacks a "data" array go to updateFromSignedJson, which ignores the updateTime column
	 * and uses the current clock.
	 */
	private void loadFromCursor(Cursor cursor) {
		this.companyId = cursor.getString(cursor.getColumnIndex("companyId"));
		this.number = cursor.getString(cursor.getColumnIndex("code"));
		this.signTime = cursor.getLong(cursor.getColumnIndex("signTime"));

		String jsonStr = cursor.getString(cursor.getColumnIndex("jsonStr"));
		if (lacksDataArray(jsonStr)) {
			updateFromSignedJson(jsonStr, number, companyId);
		} else {
			updateFromJson(jsonStr, cursor.getLong(cursor.getColumnIndex("updateTime")));
		}

		this.addTime = cursor.getLong(cursor.getColumnIndex("addTime"));
		this.deleted = cursor.getInt(cursor.getColumnIndex("isDel")) == 1;
		this.delTime = cursor.getLong(cursor.getColumnIndex("delTime"));
		this.modified = cursor.getInt(cursor.getColumnIndex("isModified")) == 1;
		this.modifiedTime = cursor.getLong(cursor.getColumnIndex("modifiedTime"));
		this.note = cursor.getString(cursor.getColumnIndex("note"));
	}

	public boolean hasNote() {
		return this.note != null && this.note.length() > 0;
	}

	/**
	 * A waybill never updated always needs a refresh. Otherwise only an unsigned, undeleted one
	 * needs it, once its last update is at least CACHE_EXPIRE_MS away from now in either
	 * direction.
	 */
	public boolean needsRefresh() {
		if (this.updateTime == 0)
			return true;
		boolean timeElapsed = (Math.abs(System.currentTimeMillis() - this.updateTime) >= ApiConstants.CACHE_EXPIRE_MS);
		return timeElapsed && !this.signed && !this.isDeleted();
	}

	public String describe() {
		String description = this.getCompanyInfo().name + "  " + this.number;
		for (int i = 0; i < this.traces.size(); i++) {
			TraceItem traceItem = this.traces.get(i);
			description += "\n" + traceItem.getTime() + "  " + traceItem.getContext();
		}
		return description;
	}

	/**
	 * Courier code followed by number, so "abc" and "123" give "abc123"; WaybillManager matches
	 * and deduplicates waybills by this key.
	 */
	public String getKey() {
		return this.companyId + this.number;
	}

	public Courier getCompanyInfo() {
		return App.getInstance().courierRegistry.findByCode(this.companyId);
	}

	public ArrayList<TraceItem> getTraces() {
		return traces;
	}

	public String getNumber() {
		return number;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getAddTime() {
		return addTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public boolean isSigned() {
		return signed;
	}

	public long getDelTime() {
		return delTime;
	}

	public void setDelTime(long delTime) {
		this.delTime = delTime;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public long getSignTime() {
		return signTime;
	}

	public void setSignTime(long signTime) {
		this.signTime = signTime;
	}
}
