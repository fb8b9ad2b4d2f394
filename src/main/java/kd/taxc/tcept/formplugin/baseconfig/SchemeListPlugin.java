/*
 * Scheme list plugin: sorts rows by number in descending order and, after a "del" operation,
 * refreshes the grid and clears its selection.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 方案列表界面插件
 */
public class SchemeListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("number desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if("del".equals(args.getOperateKey())){
            BillList control = this.getControl("billlistap");
            // Refresh removes deleted rows from view; clearing selection stops removed row ids
            // from staying selected.
            control.refresh();
            control.clearSelection();
        }
    }
}
