// Stand-in for the host platform, written from this project's calls.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
    private String billFormId;
    private DynamicObjectCollection listRows = new DynamicObjectCollection();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    /** The entity listed. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The rows the opened picker lists (id, number, name). */
    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    public void setListRows(DynamicObjectCollection listRows) {
        this.listRows = listRows;
    }
}
