// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

/** The grid of one entry (its key is the entry key). */
public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageListeners = new ArrayList<>();
    private final Map<String, String> cellColors = new HashMap<>();
    private final List<Set<String>> noLinkKeys = new ArrayList<>();
    private Map<String, String> floatButtomData = new HashMap<>();
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageListeners.add(listener);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows as the user does. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }

    public void setFloatButtomData(Map<String, String> floatButtomData) {
        this.floatButtomData = floatButtomData;
    }

    /**
     * The color is only stored under a "row:field" key so getCellColor can read it back; nothing
     * is drawn, and the stored key stays on that row index even if rows are later added or
     * removed.
     */
    public void setCellColor(int row, String fieldKey, String color) {
        cellColors.put(row + ":" + fieldKey, color);
    }

    public String getCellColor(int row, String fieldKey) {
        return cellColors.get(row + ":" + fieldKey);
    }

    /** Clicks the hyperlink in a cell as the user does (the clicked row becomes the selected row). */
    public void clickHyperlink(String fieldName, int rowIndex) {
        selectRows = new int[]{rowIndex};
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }

    /** Renders the rows: the cell texts per row after the package-data listeners ran (see also getNoLinkKeys). */
    public List<Map<String, Object>> packageData() {
        List<Map<String, Object>> result = new ArrayList<>();
        noLinkKeys.clear();
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            Set<String> noLink = new LinkedHashSet<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Control c = getView().getControl(p.getName());
                FieldEdit column = c instanceof FieldEdit ? (FieldEdit) c : new FieldEdit();
                column.setKey(p.getName());
                PackageDataEvent e = new PackageDataEvent(column, row, format(row.get(p.getName())), noLink);
                for (Consumer<PackageDataEvent> l : new ArrayList<>(packageListeners)) {
                    l.accept(e);
                }
                cells.put(p.getName(), e.getFormatValue());
            }
            result.add(cells);
            noLinkKeys.add(noLink);
        }
        return result;
    }

    /** The fields whose links were removed in that row by the last packageData. */
    public Set<String> getNoLinkKeys(int row) {
        return noLinkKeys.get(row);
    }

    private static Object format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("name") ? o.getString("name") : o.getString("id");
        }
        if (v instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                sb.append(sb.length() == 0 ? "" : ",").append(format(o.get("fbasedataid")));
            }
            return sb.toString();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }
}
