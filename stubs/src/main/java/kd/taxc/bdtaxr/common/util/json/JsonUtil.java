// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }
}
