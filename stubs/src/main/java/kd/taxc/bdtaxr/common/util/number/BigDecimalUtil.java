// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;

public class BigDecimalUtil {
    /** A null-safe sum; null or empty text counts as 0. */
    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    private static BigDecimal toBigDecimal(Object v) {
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }
}
