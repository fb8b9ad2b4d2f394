// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util;

import java.util.Collection;

public class EmptyCheckUtils {
    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }
}
