// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /**
     * Opens the picker as the user does: fires beforeF7Select, then lists the referenced entity's records
     * under the filters the listeners set. Returns null when a listener cancelled.
     */
    public ListShowParameter openF7(int row) {
        MainEntityType type = getView().getModel().getDataEntityType();
        DataEntityProperty property = type.findField(getKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getRefEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        MainEntityType refType = EntityMetadataCache.getDataEntityType(property.getRefEntity());
        String select = "id" + (refType.getProperty("number") != null ? ",number" : "") + (refType.getProperty("name") != null ? ",name" : "");
        // The picker's rows are queried at once here, with only id and, where the referenced
        // entity has them, number and name, and are returned on the parameter without showing any
        // form, unlike the platform, where the F7 opens a list page for the user to choose from.
        DynamicObjectCollection rows = QueryServiceHelper.query(property.getRefEntity(), select, filters.toArray(new QFilter[0]));
        parameter.setListRows(rows);
        return parameter;
    }

    /** Picks the record of that id in the opened picker: sets the field and fires afterF7Select. */
    public void select(ListShowParameter picker, Object pk, int row) {
        boolean listed = false;
        for (DynamicObject r : picker.getListRows()) {
            listed |= String.valueOf(pk).equals(r.getString("id"));
        }
        if (!listed) {
            throw new IllegalArgumentException("Record " + pk + " is not listed in the picker of " + getKey());
        }
        getView().getModel().setValue(getKey(), pk, row);
        for (AfterF7SelectListener l : new ArrayList<>(afterListeners)) {
            l.afterF7Select(new AfterF7SelectEvent(this));
        }
    }
}
