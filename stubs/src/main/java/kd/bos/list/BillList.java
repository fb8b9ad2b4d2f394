// Stand-in for the host platform, written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/** A list of one entity's records: loaded under the set-filter listeners' and the kept filters, with a selection. */
public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    private final List<Consumer<BeforeCreateListDataProviderArgs>> providerListeners = new ArrayList<>();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<Object> selected = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private Object current;
    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(Consumer<BeforeCreateListDataProviderArgs> listener) {
        providerListeners.add(listener);
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** Reloads the rows; the set-filter listeners run again with a fresh event. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        for (Consumer<SetFilterEvent> l : new ArrayList<>(setFilterListeners)) {
            l.accept(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(filterParameter.all());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (Consumer<BeforeCreateListDataProviderArgs> l : new ArrayList<>(providerListeners)) {
            l.accept(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setListContext(entityId, filters, e.getOrderBy());
        // All matching rows, up to 10000, load in one call here, whereas the platform's list loads
        // them a page at a time.
        rows = provider.getData(0, 10000);
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            shown.add(row.get("id"));
        }
        selected.retainAll(shown);
        if (current != null && !shown.contains(current)) {
            current = null;
        }
    }

    /** The rows shown since the last refresh. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Ticks rows as the user does (row indexes of getRows()). */
    public void selectRows(int... rowIndexes) {
        for (int i : rowIndexes) {
            Object pk = rows.get(i).get("id");
            if (!selected.contains(pk)) {
                selected.add(pk);
            }
            current = pk;
        }
    }

    public void clearSelection() {
        selected.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (Object pk : selected) {
            result.add(toSelectedRow(pk));
        }
        return result;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current == null ? null : toSelectedRow(current);
    }

    /** Clicks the hyperlink in a cell: the row becomes the current row and the listeners run. */
    public void clickHyperlink(String fieldName, int rowIndex) {
        current = rows.get(rowIndex).get("id");
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }

    private ListSelectedRow toSelectedRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        for (DynamicObject r : rows) {
            if (pk.equals(r.get("id"))) {
                row.setBillNo(r.containsProperty("billno") ? r.getString("billno") : r.containsProperty("number") ? r.getString("number") : null);
                row.setBillStatus(r.containsProperty("billstatus") ? r.getString("billstatus") : null);
            }
        }
        return row;
    }
}
