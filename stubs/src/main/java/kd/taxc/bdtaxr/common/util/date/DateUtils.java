// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /** Parses "yyyy-MM-dd"; null when the text is empty or not a date. */
    public static Date stringToDate2(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
