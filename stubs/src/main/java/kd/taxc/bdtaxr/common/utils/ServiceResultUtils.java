// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.utils;

import java.util.HashMap;
import java.util.Map;

public class ServiceResultUtils {
    public static Map<String, Object> returnResultHandler(boolean success) {
        return returnResultHandler(success, null, null, null);
    }

    public static Map<String, Object> returnResultHandler(boolean success, String code, String message, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    public static Map<String, Object> returnResultHandler(Object data) {
        return returnResultHandler(true, null, null, data);
    }
}
