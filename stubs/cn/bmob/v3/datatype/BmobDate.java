/* Stand-in for the Bmob cloud SDK (not served): a stored date, kept as "yyyy-MM-dd HH:mm:ss" text. */
package cn.bmob.v3.datatype;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BmobDate {
    private String iso;

    public BmobDate(Date date) {
        iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public String getDate() {
        return iso;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BmobDate && iso.equals(((BmobDate) o).iso);
    }

    @Override
    public int hashCode() {
        return iso.hashCode();
    }
}
