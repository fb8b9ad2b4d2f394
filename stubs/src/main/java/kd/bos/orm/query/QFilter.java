// Stand-in for the host platform, written from this project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter evaluated like SQL: "property cp value", joined left to right with and/or filters.
 * The store evaluates it with {@link #test(Function)}, giving every value a path has on a row.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, Boolean constant) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.constant = constant;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** An expression "left cp right"; a numeric left side compares two constants ("1 != 1" matches nothing). */
    public static QFilter of(String expression) {
        String[] parts = expression.trim().split("\\s+", 3);
        Object right = literal(parts[2]);
        if (parts[0].matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(null, null, null, new QFilter("x", parts[1], right).matches(literal(parts[0])));
        }
        return new QFilter(parts[0], parts[1], right);
    }

    private static Object literal(String text) {
        if (text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when this filter (with its joined filters) holds; valuesOf gives all values of a path on the row. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        // The platform turns a filter into SQL that the database evaluates. This stub evaluates it
        // in Java instead. The joined filters fold strictly left to right, so a.or(b).and(c) gives
        // (a or b) and c.
        boolean result = testSelf(valuesOf);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && f.test(valuesOf) : result || f.test(valuesOf);
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> valuesOf) {
        if (constant != null) {
            return constant;
        }
        List<Object> values = valuesOf.apply(property);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object field) {
        switch (cp) {
            case "is null":
                return field == null;
            case "is not null":
                return field != null;
            default:
                break;
        }
        if (field == null) {
            return false;
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            boolean found = false;
            for (Object v : items(value)) {
                Integer c = compare(field, v);
                found |= c != null && c == 0;
            }
            return found == "in".equals(cp);
        }
        if (value == null) {
            return false;
        }
        if ("like".equals(cp) || "not like".equals(cp)) {
            // Only % and _ work as wildcards here, and the match is case-sensitive. SQL LIKE also
            // takes an ESCAPE clause, and its case sensitivity follows the column's collation.
            String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return Pattern.compile(regex, Pattern.DOTALL).matcher(field.toString()).matches() == "like".equals(cp);
        }
        Integer c = compare(field, value);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** Orders two values like the database: nulls first, numbers numerically, dates by time, else text. */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        return c != null ? c : a.toString().compareTo(b.toString());
    }

    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        a = a instanceof DynamicObject ? ((DynamicObject) a).get("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).get("id") : b;
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(isTrue(a), isTrue(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = time(a);
            Long y = time(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        // Text that is not numeric is ordered by String.compareTo, which compares UTF-16 code
        // units and is case-sensitive. A database orders text by its collation, which may ignore
        // case.
        return a.toString().compareTo(b.toString());
    }

    private static boolean isTrue(Object v) {
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    /** Reads back a filter written by {@link #toSerializedString()}. */
    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", encode(value));
        o.put("c", constant);
        JSONArray n = new JSONArray();
        for (Object[] nest : nests) {
            n.add(new Object[]{nest[0], ((QFilter) nest[1]).toJson()});
        }
        o.put("n", n);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), decode(o.get("v")), o.getBoolean("c"));
        JSONArray n = o.getJSONArray("n");
        for (int i = 0; n != null && i < n.size(); i++) {
            JSONArray nest = n.getJSONArray(i);
            f.nests.add(new Object[]{nest.getString(0), fromJson(nest.getJSONObject(1))});
        }
        return f;
    }

    private static Object encode(Object v) {
        if (v == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        if (v instanceof Collection || v instanceof Object[] || v instanceof long[]) {
            JSONArray a = new JSONArray();
            for (Object item : items(v)) {
                a.add(encode(item));
            }
            o.put("a", a);
        } else if (v instanceof DynamicObject) {
            o.put("l", ((DynamicObject) v).getLong("id"));
        } else if (v instanceof Date) {
            o.put("d", ((Date) v).getTime());
        } else if (v instanceof Long || v instanceof Integer || v instanceof BigDecimal || v instanceof Boolean) {
            o.put(v instanceof Long ? "l" : v instanceof Integer ? "i" : v instanceof Boolean ? "b" : "n", v.toString());
        } else {
            o.put("s", v.toString());
        }
        return o;
    }

    private static Object decode(Object e) {
        if (!(e instanceof JSONObject)) {
            return null;
        }
        JSONObject o = (JSONObject) e;
        if (o.containsKey("a")) {
            List<Object> list = new ArrayList<>();
            for (Object item : o.getJSONArray("a")) {
                list.add(decode(item));
            }
            return list;
        }
        String k = o.keySet().iterator().next();
        String s = o.getString(k);
        switch (k) {
            case "l":
                return Long.valueOf(s);
            case "i":
                return Integer.valueOf(s);
            case "b":
                return Boolean.valueOf(s);
            case "n":
                return new BigDecimal(s);
            case "d":
                return new Date(Long.parseLong(s));
            default:
                return s;
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(constant != null ? constant.toString() : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            b.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return b.toString();
    }
}
