/*
 * Applies the filter the opener passes to the record list while listeners are registered, so the
 * list shows only the records the opener chose.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 调整记录查看：按父页面传入的 adjustQFilter 过滤调整记录列表
 */
public class AdjustRecordShowFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The filter arrives as serialized text because custom params carry it that way; the next
        // line rebuilds it with QFilter.fromSerializedString.
        String adjustQFilter = (String) getView().getFormShowParameter().getCustomParams().get("adjustQFilter");
        BillList billlistap = this.getControl("billlistap");
        billlistap.setFilter(QFilter.fromSerializedString(adjustQFilter));
    }
}
