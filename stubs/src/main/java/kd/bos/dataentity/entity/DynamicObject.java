// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.servicehelper.DataStore;

/**
 * A data object typed by its entity type. Base-data values are kept as a referenced object or as an id,
 * resolved from the store when read; entries and multi-select fields are live collections.
 */
public class DynamicObject {
    private final DataEntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DataEntityType type) {
        this.type = type;
    }

    public DataEntityType getDataEntityType() {
        return type;
    }

    public DataEntityType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** The stored value without defaults or resolving references (a base-data value may be an id). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Object get(String name) {
        DataEntityProperty p = type.findProperty(name);
        if (p != null) {
            return read(p);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            DataEntityProperty ref = type.findProperty(name.substring(0, name.length() - 3));
            if (ref != null && "basedata".equals(ref.getType())) {
                return idOf(values.get(ref.getName()));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // An unknown name reads as null here, where the platform throws.
        return null;
    }

    private Object read(DataEntityProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        if (p.isCollection()) {
            if (v == null) {
                v = new DynamicObjectCollection(p.getItemType(), this);
                values.put(name, v);
            }
            return v;
        }
        if ("basedata".equals(p.getType())) {
            if (v != null && !(v instanceof DynamicObject)) {
                v = DataStore.loadReference(p.getRefEntity(), (Long) v);
                if (v == null) {
                    values.remove(name);
                } else {
                    values.put(name, v);
                }
            }
            return v;
        }
        return v != null ? v : defaultValue(p);
    }

    /** The value an unset property reads as. */
    public static Object defaultValue(DataEntityProperty p) {
        switch (p.getType()) {
            case "text":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static Long idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return (Long) v;
    }

    public void set(String name, Object value) {
        DataEntityProperty p = type.findProperty(name);
        if (p == null) {
            if (name.endsWith("_id")) {
                DataEntityProperty ref = type.findProperty(name.substring(0, name.length() - 3));
                if (ref != null && "basedata".equals(ref.getType())) {
                    set(ref.getName(), value);
                    return;
                }
            }
            if (type.getProperties().isEmpty() || values.containsKey(name)) {
                values.put(name, value);
                return;
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        if (p.isCollection()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) read(p);
            if (value != rows) {
                java.util.List<DynamicObject> given = value == null ? new ArrayList<DynamicObject>() : new ArrayList<DynamicObject>((Collection<DynamicObject>) value);
                rows.clear();
                rows.addAll(given);
            }
            return;
        }
        Object v = convert(p, value);
        if (v == null) {
            values.remove(name);
        } else {
            values.put(name, v);
        }
    }

    private static Object convert(DataEntityProperty p, Object value) {
        if (value == null) {
            return null;
        }
        switch (p.getType()) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getLong("id") == 0 ? null : value;
                }
                long id = toLong(value);
                return id == 0 ? null : (Object) id;
            case "decimal":
                return toBigDecimal(value);
            case "integer":
                return (int) toLong(value);
            case "long":
                return toLong(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "text":
            case "combo":
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("id");
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public boolean getBoolean(String name) {
        Boolean v = toBoolean(get(name));
        return v != null && v;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    private static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
