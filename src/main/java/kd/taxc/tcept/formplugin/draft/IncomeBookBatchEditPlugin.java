/*
 * Runs a batch-edit dialog in which the user picks one field to edit (clear period, taxstate or
 * whethertax) and gives its value. The caller supplies "method", "maxclearperiod" and
 * "reshareofunclear" as custom parameters; these fill the taxstate and clearperiod combos and can
 * narrow the field choices. Choosing a field shows only that field's editor and clears the other
 * two. OK hands the choice back to the parent view and closes the dialog.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;

public class IncomeBookBatchEditPlugin extends AbstractFormPlugin {


    /**
     * 注册事件监听
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "btnok" control is wired; click below handles it.
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * 表单创建后事件方法
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String method = (String)customParams.get("method");
        // "maxclearperiod" must be a numeric string, because parseInt throws on null or other
        // text.
        String maxclearperiod = (String)customParams.get("maxclearperiod");
        ComboEdit taxstateComboEdit = (ComboEdit)this.getView().getControl("taxstate");
        taxstateComboEdit.setComboItems(TaxStateEnum.getComboItem(method,false));
        ComboEdit clearperiodComboEdit = (ComboEdit)this.getView().getControl("clearperiod");
        clearperiodComboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(Integer.parseInt(maxclearperiod)));
        String reshareofunclear = (String)customParams.get("reshareofunclear");
        // When the value is "not", the field choices are replaced by clear period and taxstate
        // only, so whethertax cannot be picked.
        if ("not".equals(reshareofunclear)){
            ComboEdit control = (ComboEdit)this.getControl("editfields");
            ArrayList<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("清算分期", "IncomeBookBatchEditPlugin_1", "taxc-tcept", new Object[0])), "clearperiod"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("税务业态", "IncomeBookBatchEditPlugin_2", "taxc-tcept", new Object[0])), "taxstate"));
            control.setComboItems(items);
        }
    }

    /**
     * 属性改变事件方法
     * @param e 属性改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("editfields".equals(name)){
            // Only the first change entry is read. Any value other than "clearperiod" or
            // "whethertax", null included, falls to the taxstate branch.
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            if ("clearperiod".equals(newValue)){
                this.getView().setVisible(Boolean.TRUE, new String[]{"clearperiod"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"taxstate", "whethertax"});
                // Clearing the hidden fields means only the chosen field's value is non-null when
                // the result is returned.
                this.getModel().setValue("taxstate",null);
                this.getModel().setValue("whethertax",null);
            }else if ("whethertax".equals(newValue)){
                this.getView().setVisible(Boolean.TRUE, new String[]{"whethertax"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"taxstate", "clearperiod"});
                this.getModel().setValue("taxstate",null);
                this.getModel().setValue("clearperiod",null);
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"taxstate"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"clearperiod", "whethertax"});
                this.getModel().setValue("clearperiod",null);
                this.getModel().setValue("whethertax",null);
            }
        }
    }

    /**
     * 点击事件方法
     * @param evt 点击事件参数
     */
    @Override
    public void click(EventObject evt) {
        Button source = (Button)evt.getSource();
        // The custom parameter map is what gets returned, so the parent receives its own
        // parameters plus the four entries put in below.
        Map<String, Object> customs = this.getView().getFormShowParameter().getCustomParams();
        if ("btnok".equals(source.getKey())){
            String editfields = (String)this.getModel().getValue("editfields");
            String clearperiod = (String)this.getModel().getValue("clearperiod");
            String taxstate = (String)this.getModel().getValue("taxstate");
            String whethertax = (String)this.getModel().getValue("whethertax");
            // Without a chosen field the dialog stays open and shows an error. The value fields
            // themselves are not checked and may return as null.
            if (StringUtil.isBlank(editfields)){
                this.getView().showErrorNotification(ResManager.loadKDString("批量编辑的字段不能为空。", "IncomeBookBatchEditPlugin_0", "taxc-tcept", new Object[0]));
                return;
            }
            customs.put("editfields",editfields);
            customs.put("clearperiod",clearperiod);
            customs.put("taxstate",taxstate);
            customs.put("whethertax",whethertax);
            this.getView().getParentView().setReturnData(customs);
            this.getView().close();
        }
    }

}
