// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** An entity type built from its metadata JSON (see EntityMetadataCache). */
public class MainEntityType extends DataEntityType {
    private final JSONObject meta;
    private final Map<String, DataEntityProperty> allFields = new HashMap<>();

    public MainEntityType(JSONObject meta) {
        super(meta.getString("key"), meta.getString("name"));
        this.meta = meta;
        fill(this, meta);
    }

    private void fill(DataEntityType type, JSONObject def) {
        type.addProperty("id", "long", null);
        if (type != this) {
            type.addProperty("seq", "integer", null);
        }
        JSONObject fields = type == this ? def.getJSONObject("fields") : def;
        if (fields != null) {
            for (String key : fields.keySet()) {
                if ("entries".equals(key) || type.getProperty(key) != null) {
                    continue;
                }
                String t = fields.getString(key);
                int colon = t.indexOf(':');
                DataEntityProperty p = type.addProperty(key, colon < 0 ? t : t.substring(0, colon), colon < 0 ? null : t.substring(colon + 1));
                if ("mulbasedata".equals(p.getType())) {
                    DataEntityType row = new DataEntityType(key, key);
                    row.addProperty("id", "long", null);
                    row.addProperty("fbasedataid", "basedata", p.getRefEntity());
                    p.setItemType(row);
                }
                allFields.putIfAbsent(key, p);
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DataEntityProperty p = type.addProperty(key, "entry", null);
                DataEntityType row = new DataEntityType(key, key);
                p.setItemType(row);
                allFields.putIfAbsent(key, p);
                fill(row, entries.getJSONObject(key));
            }
        }
    }

    public JSONObject getMeta() {
        return meta;
    }

    /** The header or entry field (or entry) of that key anywhere in the entity, or null. */
    public DataEntityProperty findField(String key) {
        DataEntityProperty p = findProperty(key);
        return p != null ? p : allFields.get(key);
    }

    /** The entry key holding that field, or null for header fields. */
    public String getEntryOf(String fieldKey) {
        DataEntityProperty p = findField(fieldKey);
        if (p == null || p.getParent() == this) {
            return null;
        }
        return p.getParent().getName();
    }

    /** The dotted path of entries from the header down to the one holding that field ("" for header fields). */
    public String getEntryPath(String fieldKey) {
        String entry = getEntryOf(fieldKey);
        if (entry == null) {
            return "";
        }
        String outer = getEntryPath(entry);
        return outer.isEmpty() ? entry : outer + "." + entry;
    }
}
