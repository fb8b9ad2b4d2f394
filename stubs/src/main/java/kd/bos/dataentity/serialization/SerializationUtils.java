// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** JSON through fastjson; data objects are written as maps keyed by property name (base data as its id). */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        List<T> list = JSON.parseArray(text, type);
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                Object v = o.get(p.getName());
                map.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).get("id") : plain(v));
            }
            return map;
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty() && ((Collection<?>) value).iterator().next() instanceof DynamicObject) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
