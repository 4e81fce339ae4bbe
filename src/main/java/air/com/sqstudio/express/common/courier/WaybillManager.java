/*
 * Keeps the in-memory list of waybills and the user settings, both loaded from the database when
 * it is constructed. It returns filtered, searched and sorted views of that list. add changes only
 * the list, while remove and removeDeleted also delete database rows. Each save method serializes
 * one settings section into its own user-info column.
 */
package air.com.sqstudio.express.common.courier;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.setting.SettingStore;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.constants.ApiConstants.OrderStatus;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WaybillManager {
	/**
	 * Filled once in the constructor; getOrders and search return new lists holding these same
	 * Waybill objects.
	 */
	private final ArrayList<Waybill> orders;
	private final SettingStore settingsStore;
	public boolean changed = false;
	public boolean loaded = false;

	public WaybillManager() {
		ExpressDatabase db = ExpressDatabase.getInstance();
		this.orders = db.getAllOrders();
		this.settingsStore = db.getUserInfo();
	}

	/**
	 * Returns the manager held by the application object rather than building a new one.
	 */
	public static WaybillManager getInstance() {
		return App.getInstance().orderManager;
	}

	/**
	 * Returns false and skips the waybill when its key is already present; nothing is written to
	 * the database here.
	 */
	public boolean add(Waybill w) {
		boolean ret = false;
		if (!containsOrder(w)) {
			orders.add(w);
			App.logDebug("------add : " + w.getAddTime());
			ret = true;
		}
		return ret;
	}

	public boolean containsOrder(Waybill w) {
		return this.containsKey(w.getKey());
	}

	public boolean containsKey(String key) {
		boolean ret = false;
		for (Waybill w : orders) {
			if (w.getKey().equals(key)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public Waybill findByKey(String key) {
		Waybill ret = null;
		for (Waybill w : orders) {
			if (key.equals(w.getKey())) {
				ret = w;
				break;
			}
		}
		return ret;
	}

	/**
	 * ALL, ING and COMPLETE leave out deleted waybills, and RECYLE keeps only deleted ones; the
	 * result is then sorted.
	 */
	public ArrayList<Waybill> getOrders(OrderStatus type) {
		ArrayList<Waybill> waybills = new ArrayList<Waybill>();
		for (Waybill w : orders) {
			switch (type) {
			case ALL:
				if (!w.isDeleted()) {
					waybills.add(w);
				}
				break;
			case ING:
				if (!w.isDeleted() && !w.isSigned()) {
					waybills.add(w);
				}
				break;
			case COMPLETE:
				if (!w.isDeleted() && w.isSigned()) {
					waybills.add(w);
				}
				break;
			case RECYLE:
				if (w.isDeleted()) {
					waybills.add(w);
				}
				break;
			}
		}
		sortOrders(waybills);
		return waybills;
	}

	private void sortOrders(ArrayList<Waybill> waybills) {
		// Puts unsigned before signed, then modified before unmodified, then newer addTime first.
		// For example, two unsigned, unmodified waybills with addTime 200 and 100 sort as 200 then
		// 100, and a signed one goes after both.
		Collections.sort(waybills, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareWaybills((Waybill)lhs, (Waybill)rhs);
			}

			public int compareWaybills(Waybill w1, Waybill w2) {
				int ret = -1;
				if (w1.isSigned() == w2.isSigned()) {
					if (w1.isModified() == w2.isModified()) {
						long t1 = w1.getAddTime(), t2 = w2.getAddTime();
						if (t1 > t2) {
							ret = -1;
						} else if (t1 < t2) {
							ret = 1;
						} else {
							ret = 0;
						}
					} else if (!w1.isModified()) {
						ret = 1;
					}
				} else {
					if (w1.isSigned()) {
						ret = 1;
					}
				}
				return ret;
			}
		});
	}

	/**
	 * Uses the same filter as ING in getOrders, but leaves the result unsorted.
	 */
	public ArrayList<Waybill> getInProgress() {
		ArrayList<Waybill> waybills = new ArrayList<Waybill>();
		for (Waybill w : orders) {
			if (!w.isDeleted() && !w.isSigned()) {
				waybills.add(w);
			}
		}
		return waybills;
	}

	public void removeDeleted() {
		// Walks backwards so removing index i does not shift entries not yet checked.
		for (int i = orders.size() - 1; i >= 0; i--) {
			if (orders.get(i).isDeleted()) {
				orders.remove(i);
			}
		}
		ExpressDatabase.getInstance().clearRecycled();
	}

	/**
	 * Drops the waybill from the list by equals and deletes its database row.
	 */
	public void remove(Waybill order) {
		orders.remove(order);
		ExpressDatabase.getInstance().deleteOrder(order);
	}

	public void saveCompanys() {
		long start = System.currentTimeMillis();
		// Each save method writes only its own column through saveUserInfo and logs how long it
		// took.
		String store = this.settingsStore.companySetting.serialize();
		ContentValues cv = new ContentValues();
		cv.put("companys", store);
		ExpressDatabase.getInstance().saveUserInfo(cv);
		App.logDebug("save user cost time : " + (System.currentTimeMillis() - start));
	}

	public void saveTraceSettings() {
		long start = System.currentTimeMillis();
		String store = this.settingsStore.traceSetting.serialize();
		ContentValues cv = new ContentValues();
		cv.put("traceSetting", store);
		ExpressDatabase.getInstance().saveUserInfo(cv);
		App.logDebug("save trace cost time : " + (System.currentTimeMillis() - start));
	}

	public void saveOtherSettings() {
		long start = System.currentTimeMillis();
		String store = this.settingsStore.otherSetting.serialize();
		ContentValues cv = new ContentValues();
		cv.put("otherSetting", store);
		ExpressDatabase.getInstance().saveUserInfo(cv);
		App.logDebug("save other cost time : " + (System.currentTimeMillis() - start));
	}

	public void saveAccount() {
		long start = System.currentTimeMillis();
		String store = this.settingsStore.accountSetting.serialize();
		ContentValues cv = new ContentValues();
		cv.put("account", store);
		ExpressDatabase.getInstance().saveUserInfo(cv);
		App.logDebug("save account cost time : " + (System.currentTimeMillis() - start));
	}

	public void saveSelfInfo() {
		long start = System.currentTimeMillis();
		String store = this.settingsStore.selfInfo.serialize();
		ContentValues cv = new ContentValues();
		cv.put("selfInfo", store);
		ExpressDatabase.getInstance().saveUserInfo(cv);
		App.logDebug("save record cost time : " + (System.currentTimeMillis() - start));
	}

	public ArrayList<Waybill> search(String key, boolean exactMatch) {
		ArrayList<Waybill> waybills = new ArrayList<Waybill>();
		for (Waybill w : orders) {
			// When exactMatch is true, one of these fields must match key exactly, the short company name
			// included. Otherwise it is a substring match on note, key and company name only.
			if (exactMatch) {
				if (w.getNote().equals(key)
						|| w.getKey().equals(key)
						|| w.getCompanyInfo().shortName.equals(key)
						|| w.getCompanyInfo().name.equals(key)) {
					waybills.add(w);
				}
			} else {
				if (w.getNote().contains(key)
						|| w.getKey().contains(key)
						|| w.getCompanyInfo().name.contains(key)) {
					waybills.add(w);
				}
			}
		}
		// Sorted like getOrders, but deleted waybills are not filtered out here.
		sortOrders(waybills);
		return waybills;
	}

	public int size() {
		return this.orders.size();
	}

	public SettingStore getSettingsStore() {
		return this.settingsStore;
	}
}
