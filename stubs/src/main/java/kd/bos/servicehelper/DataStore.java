// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The one in-memory store of the process: per entity key, the saved records by id. Stored records are
 * private copies whose base-data values are ids; they are never changed in place, so a snapshot is a copy
 * of the maps.
 */
public class DataStore {
    private static final AtomicLong SEQUENCE = new AtomicLong(Integer.MAX_VALUE + 1000L);
    /**
     * Records live only in this process's memory and are lost when it ends, unlike the platform,
     * which keeps them in its database.
     */
    private static Map<String, LinkedHashMap<Long, DynamicObject>> data = new HashMap<>();
    private static long lastCreateTime;

    /** A new id above Integer.MAX_VALUE; the one sequence for records, entry rows and DBUtils.getLongId. */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Empties all data and the extension registry (for tests). */
    public static synchronized void reset() {
        data = new HashMap<>();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        kd.bos.extplugin.PluginProxy.reset();
    }

    /** A copy of the current state, for a transaction to restore. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> e : data.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    static long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            return ((DynamicObject) pk).getLong("id");
        }
        if (pk == null || pk.toString().trim().isEmpty()) {
            return 0L;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    private static DynamicObject copy(DynamicObject o) {
        return (DynamicObject) new CloneUtils(false, false).clone(o);
    }

    // ---- records ----

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(toId(pk));
        return stored == null ? null : copy(stored);
    }

    /** The referenced record (a copy), or an object holding only the id when it is not stored; null for id 0. */
    public static DynamicObject loadReference(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject o = load(entity, id);
        if (o == null) {
            o = new DynamicObject(type(entity));
            o.set("id", id);
        }
        return o;
    }

    private static DataEntityType type(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (IllegalArgumentException e) {
            DataEntityType t = new DataEntityType(entity, entity);
            t.addProperty("id", "long", null);
            return t;
        }
    }

    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            if (o.getLong("id") == 0L) {
                o.set("id", nextId());
            }
            // A new record of an entity that declares createtime is stamped with its creation time,
            // later records never earlier than the one before.
            boolean isNew = !table(o.getDataEntityType().getName()).containsKey(o.getLong("id"));
            if (isNew && o.containsProperty("createtime") && o.get("createtime") == null) {
                lastCreateTime = Math.max(System.currentTimeMillis(), lastCreateTime + 1);
                o.set("createtime", new Date(lastCreateTime));
            }
            assignRowIds(o);
            if (o.containsProperty("billno")) {
                kd.bos.servicehelper.coderule.CodeRuleServiceHelper.numberUsed(o.getDataEntityType().getName(), o.getString("billno"));
            }
            table(o.getDataEntityType().getName()).put(o.getLong("id"), copy(o));
        }
        return objects;
    }

    private static void assignRowIds(DynamicObject o) {
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DataEntityProperty p = (DataEntityProperty) ip;
            if (!p.isCollection() || o.getRaw(p.getName()) == null) {
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.getLong("id") == 0L) {
                    row.set("id", nextId());
                }
                if ("entry".equals(p.getType()) && row.getInt("seq") == 0) {
                    row.set("seq", i + 1);
                }
                assignRowIds(row);
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (matches(o, filters, new HashMap<String, DynamicObject>())) {
                ids.add(o.getLong("id"));
            }
        }
        table(entity).keySet().removeAll(ids);
        return ids.size();
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(toId(pk));
    }

    // ---- queries ----

    /**
     * Flat rows of the selected columns ("a, b.c as x, d y"), one per header, or per entry row when entry fields are
     * selected; filtered like SQL and ordered by "f asc, g desc".
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String column : selectFields.split(",")) {
            String[] parts = column.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            paths.add(normalize(type, parts[0]));
            names.add(parts[parts.length - 1]);
        }
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            collectionPaths(type, path, chain);
        }
        chain.sort(Comparator.comparingInt(String::length));
        DataEntityType rowType = new DataEntityType(entity, type.getDisplayName().getLocaleValue());
        for (String name : names) {
            if (rowType.getProperty(name) == null) {
                rowType.addProperty(name, "query", null);
            }
        }
        List<Object[]> found = new ArrayList<>();
        // The selected columns, filters and ordering are worked out in Java over the stored
        // records here, where the platform's ORM sends the query to its database as SQL.
        for (DynamicObject header : table(entity).values()) {
            for (Map<String, DynamicObject> bound : expand(header, chain)) {
                if (!matches(header, filters, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < paths.size(); i++) {
                    List<Object> values = resolve(header, paths.get(i), bound);
                    row.set(names.get(i), values.isEmpty() ? null : columnValue(values.get(0)));
                }
                found.add(new Object[]{header, bound, row});
            }
        }
        sort(type, found, names, paths, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found) {
            rows.add((DynamicObject) f[2]);
        }
        return rows;
    }

    private static List<Object> columnValues(List<Object> values) {
        List<Object> out = new ArrayList<>();
        for (Object v : values) {
            out.add(columnValue(v));
        }
        return out;
    }

    private static Object columnValue(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) v;
            return row.getDataEntityType().getProperty("fbasedataid") != null ? row.getRaw("fbasedataid") : row.get("id");
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static void sort(MainEntityType type, List<Object[]> found, List<String> names, List<String> paths, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            int column = names.indexOf(words[0]);
            String path = column >= 0 ? paths.get(column) : normalize(type, words[0]);
            Comparator<Object[]> c = (a, b) -> QFilter.compareValues(first(a, path), first(b, path));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        found.sort(order);
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] f, String path) {
        List<Object> values = resolve((DynamicObject) f[0], path, (Map<String, DynamicObject>) f[1]);
        return values.isEmpty() ? null : columnValue(values.get(0));
    }

    private static boolean matches(DynamicObject header, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        MainEntityType type = (MainEntityType) header.getDataEntityType();
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> columnValues(resolve(header, normalize(type, path), bound)))) {
                return false;
            }
        }
        return true;
    }

    /** Writes a bare entry field as its dotted path from the header ("versioncode" -> "entryentity.versioncode"). */
    private static String normalize(MainEntityType type, String path) {
        String head = path.split("\\.")[0];
        if (type.findProperty(head) != null || head.endsWith("_id") && type.findProperty(head.substring(0, head.length() - 3)) != null) {
            return path;
        }
        String entryPath = type.getEntryPath(head);
        if (type.findField(head) == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + head);
        }
        return entryPath.isEmpty() ? path : entryPath + "." + path;
    }

    /** Adds the paths of the collections (entries, multi-select rows) the path goes through, outermost first. */
    private static void collectionPaths(DataEntityType type, String path, List<String> chain) {
        String[] segs = path.split("\\.");
        String prefix = "";
        for (int i = 0; i < segs.length - 1 && type != null; i++) {
            DataEntityProperty p = type.findProperty(segs[i]);
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            if (p == null) {
                return;
            }
            if (p.isCollection()) {
                if (!chain.contains(prefix)) {
                    chain.add(prefix);
                }
                type = p.getItemType();
            } else if ("basedata".equals(p.getType())) {
                type = type(p.getRefEntity());
            } else {
                return;
            }
        }
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject header, List<String> chain) {
        List<Map<String, DynamicObject>> tuples = new ArrayList<>();
        tuples.add(new HashMap<String, DynamicObject>());
        for (String path : chain) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> t : tuples) {
                for (Object row : resolve(header, path, t)) {
                    Map<String, DynamicObject> n = new HashMap<>(t);
                    n.put(path, (DynamicObject) row);
                    next.add(n);
                }
            }
            tuples = next;
        }
        return tuples;
    }

    /** Every value of a dotted path on a stored record; entry rows already bound to the row being built are used as they are. */
    private static List<Object> resolve(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        resolve(root, path.split("\\."), 0, "", bound, out);
        return out;
    }

    private static void resolve(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> bound, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        boolean last = i == segs.length - 1;
        DataEntityProperty p = obj.getDataEntityType().findProperty(seg);
        if (p == null && seg.endsWith("_id")) {
            DataEntityProperty ref = obj.getDataEntityType().findProperty(seg.substring(0, seg.length() - 3));
            if (ref != null && "basedata".equals(ref.getType()) && last) {
                out.add(refId(obj.getRaw(ref.getName())));
                return;
            }
        }
        if (p == null) {
            throw new IllegalArgumentException("Entity " + obj.getDataEntityType().getName() + " has no field " + seg);
        }
        if (p.isCollection()) {
            List<DynamicObject> rows;
            if (bound.containsKey(path)) {
                rows = Collections.singletonList(bound.get(path));
            } else {
                Object raw = obj.getRaw(seg);
                rows = raw == null || ((List<?>) raw).isEmpty() ? Collections.<DynamicObject>singletonList(null) : (DynamicObjectCollection) raw;
            }
            for (DynamicObject row : rows) {
                if (last || row == null) {
                    out.add(row);
                } else {
                    resolve(row, segs, i + 1, path, bound, out);
                }
            }
        } else if ("basedata".equals(p.getType())) {
            Long id = refId(obj.getRaw(seg));
            if (last || i == segs.length - 2 && "id".equals(segs[i + 1])) {
                out.add(id);
            } else {
                DynamicObject ref = id == null ? null : table(p.getRefEntity()).get(id);
                if (ref == null && id != null) {
                    ref = loadReference(p.getRefEntity(), id);
                }
                resolve(ref, segs, i + 1, path, bound, out);
            }
        } else {
            out.add(last ? obj.get(seg) : null);
        }
    }

    private static Long refId(Object raw) {
        if (raw instanceof DynamicObject) {
            long id = ((DynamicObject) raw).getLong("id");
            return id == 0L ? null : id;
        }
        return (Long) raw;
    }
}
