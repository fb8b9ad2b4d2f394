/*
 * Shows a list of schemes limited to the project passed in the "taxproject" custom parameter, with
 * "0" as the default. Each loaded page has its version codes replaced by version names. OK returns
 * the primary key of the first selected row to the parent view and closes the dialog. Both the
 * toolbar item and the button path share that behaviour.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.SchemaDataService;

/**
 * @apiNote 收入底稿方案选择表单
 */
public class IncomeDraftSelectSchemeFormPlugin extends AbstractFormPlugin {

    // 注册事件
    @Override
    public void registerListener(EventObject e) {
        // The list's data provider hook and the project filter are set here and again in
        // afterCreateNewData.
        this.addClickListeners(new String[]{"btnok"});
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListDataProviderListener(a -> beforeCreateListDataProvider(a));
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing parameter filters on project 0. A non-numeric value makes parseLong throw.
        String taxproject = (String) customParams.getOrDefault("taxproject", "0");
        billlistap.setFilter(new QFilter("project", "=", Long.parseLong(taxproject)));
    }

    // 加载前置处理：将版本编码替换为版本名称
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The base provider loads the page first; the names are then swapped in on the
                // loaded rows. The name map is queried again for every page.
                DynamicObjectCollection data = super.getData(start, limit);
                Map<String, String> map = SchemaDataService.queryVersionNameMap();
                for (DynamicObject obj : data) {
                    if (obj.containsProperty("scheme")) {
                        // The lookup key joins the scheme id and the version code, e.g. scheme id
                        // 100 with version "V1" gives "100V1". Rows with no match or an empty name
                        // keep the code.
                        String key = obj.getString("scheme.id") + obj.getString("version");
                        if (map.containsKey(key)) {
                            String name = map.get(key);
                            if (StringUtil.isNotEmpty(name)) {
                                obj.set("version", name);
                            }
                        }
                    }
                }
                return data;
            }
        });

    }

    // 新建后事件
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String taxproject = (String) customParams.getOrDefault("taxproject", "0");
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListDataProviderListener(a -> beforeCreateListDataProvider(a));
        billlistap.setFilter(new QFilter("project", "=", Long.parseLong(taxproject)));
    }

    // 结果选择 并返回选择的结果到父视图
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Handles "btnok" as a toolbar item; click below does the same for a button with that key.
        if ("btnok".equals(evt.getItemKey())) {
            BillList billlistap = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“方案”。", "IncomeDraftSelectSchemeFormPlugin_0", "taxc-tcept", new Object[0]));
            } else {
                // Only the first selected row is returned, even when several are selected.
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                getView().returnDataToParent(primaryKeyValue);
                getView().close();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Same check and return as in itemClick. Source.getKey() is called on the key, so the
        // source must have a non-null key.
        if (source.getKey().equals("btnok")) {
            BillList billlistap = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“方案”。", "IncomeDraftSelectSchemeFormPlugin_0", "taxc-tcept", new Object[0]));
            } else {
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                getView().returnDataToParent(primaryKeyValue);
                getView().close();
            }
        }
    }

}
