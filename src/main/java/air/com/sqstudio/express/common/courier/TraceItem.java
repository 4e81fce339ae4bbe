/*
 * Holds one tracking step of a waybill: its time text, its description text, whether it was the
 * first entry in its array, and the waybill's signed state when the step was built. getDayLabel
 * turns the time into a short day label.
 */
package air.com.sqstudio.express.common.courier;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TraceItem {
	private final String time;
	private final String context;
	private final boolean first;
	private final boolean signedFlag;

	public TraceItem(String time, String context, boolean first, boolean signedFlag) {
		this.time = time;
		this.context = context;
		this.first = first;
		this.signedFlag = signedFlag;
	}

	public String getTime() {
		return time;
	}

	public String getContext() {
		return context;
	}

	public boolean isFirst() {
		return first;
	}

	public boolean isSignedFlag() {
		return signedFlag;
	}

	/**
	 * Takes the part before the first space as a yyyy-MM-dd date and swaps it for the today or
	 * yesterday string only when the date falls in the current year and month. For example, on the
	 * 15th a trace dated the 14th of that month gives yesterday. An unparsable date returns the
	 * raw date part.
	 */
	public String getDayLabel() {
		String ret = this.time.split(" ")[0];
		Date nowDate, traceDate;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			nowDate = new Date(System.currentTimeMillis());
			traceDate = sdf.parse(ret);
			Calendar now = Calendar.getInstance();
			now.setTime(nowDate);
			Calendar traceTime = Calendar.getInstance();
			traceTime.setTime(traceDate);
			if (now.get(Calendar.YEAR) == traceTime.get(Calendar.YEAR) && now.get(Calendar.MONTH) == traceTime.get(Calendar.MONTH)) {
				int diff = now.get(Calendar.DATE) - traceTime.get(Calendar.DATE);
				if (diff == 0) {
					ret = App.getInstance().getString(R.string.txt_today);
				} else if (diff == 1) {
					ret = App.getInstance().getString(R.string.txt_yesterday);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
