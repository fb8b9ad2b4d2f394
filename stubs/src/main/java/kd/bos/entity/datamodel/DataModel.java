// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data of one view: a header object typed by the form's metadata, with live entry rows.
 * setValue fires the change listener at once, except between beginInit and endInit.
 */
public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;
    private int initCount;
    private Consumer<PropertyChangedArgs> changeListener;

    public DataModel(MainEntityType type) {
        this.type = type;
        createNewData();
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** New data: the metadata's "defaults" (header field values) and "defaultRows" (entry row counts). */
    public void createNewData() {
        dataEntity = BusinessDataServiceHelper.newDynamicObject(type.getName());
        JSONObject defaults = type.getMeta().getJSONObject("defaults");
        if (defaults != null) {
            for (String key : defaults.keySet()) {
                dataEntity.set(key, defaults.get(key));
            }
        }
        JSONObject rows = type.getMeta().getJSONObject("defaultRows");
        if (rows != null) {
            for (String key : rows.keySet()) {
                batchCreateNewEntryRow(key, rows.getIntValue(key));
            }
        }
    }

    /** New data as a copy of another record: new ids, no bill number, then the metadata "defaults". */
    public void copyFrom(DynamicObject source) {
        dataEntity = (DynamicObject) new CloneUtils(false, true).clone(source);
        if (dataEntity.containsProperty("billno")) {
            dataEntity.set("billno", null);
        }
        JSONObject defaults = type.getMeta().getJSONObject("defaults");
        for (String key : defaults == null ? new java.util.HashSet<String>() : defaults.keySet()) {
            dataEntity.set(key, defaults.get(key));
        }
    }

    /** Loads a stored record; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, type);
        if (loaded != null) {
            dataEntity = loaded;
        }
        return loaded != null;
    }

    public Object getValue(String key) {
        String entry = type.getEntryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        // An entry field reads row 0 here, where the platform reads the entry's focused row.
        return rows.isEmpty() ? null : rows.get(0).get(key);
    }

    public Object getValue(String key, int row) {
        String entry = type.getEntryOf(key);
        return entry == null ? dataEntity.get(key) : getEntryRowEntity(entry, row).get(key);
    }

    public void setValue(String key, Object value) {
        // Entry fields are set on row 0 here, where the platform uses the entry's focused row.
        setValue(key, value, 0);
    }

    public void setValue(String key, Object value, int row) {
        DataEntityProperty property = type.findField(key);
        if (property == null) {
            throw new IllegalArgumentException("Form " + type.getName() + " has no field " + key);
        }
        String entry = type.getEntryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (initCount == 0 && changeListener != null && !same(oldValue, newValue)) {
            ChangeData change = new ChangeData(entry == null ? 0 : row, oldValue, newValue);
            changeListener.accept(new PropertyChangedArgs(property, new ChangeData[]{change}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return ((DynamicObject) a).getLong("id") == ((DynamicObject) b).getLong("id");
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return !(a instanceof DynamicObjectCollection) && Objects.equals(a, b);
    }

    public void beginInit() {
        initCount++;
    }

    public void endInit() {
        initCount = Math.max(0, initCount - 1);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int insertEntryRow(String entryKey, int index) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        renumber(rows);
        return index;
    }

    /** Removes the given rows. */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        renumber(rows);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }
}
