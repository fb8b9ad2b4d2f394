/*
 * Edit-form plugin for real-estate tax rule configurations. On new data it picks a default org
 * from the permitted taxpayer orgs, fills three fixed cost-item rows, and sets the rule purpose
 * from the parent view's isNssb parameter. The project selector is narrowed to the chosen org's
 * projects. Picking a project rebuilds the tax-state options and the state-mapping entry from that
 * project's swqsytfl value. Minimum/maximum pairs are checked as they are edited and reverted on
 * conflict. Saving a new private rule is refused when that org and project already have one.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.common.enums.TaxStateEnum;

public class RuleConfigEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    public static final String PROJECT = "project";
    public static final String SWQSYTFL = "swqsytfl";
    /**
     * Each plugin instance holds its own service, used only for the duplicate-rule check.
     */
    private RuleConfigService ruleConfigService = new RuleConfigService();
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes beforeF7Select run when the project selector opens.
        BasedataEdit project = this.getControl(PROJECT);
        project.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
        // When the context variable is "true", the default-org step is skipped and the model keeps
        // whatever org it already has.
        if (!"true".equals(isChangingMainOrg)) {
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()), true);
            // Only orgs that the taxpayer query returns are kept from the permitted list before a
            // default is chosen.
            List<Long> istaxpayers = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(col.stream().map(s -> s.getLong("id")).collect(Collectors.toList())).getData();
            col = col.stream().filter(s -> istaxpayers.contains(s.getLong("id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            Long org = RequestContext.get().getOrgId();
            // setDefaultOrg may return null, in which case the org field is left untouched.
            Long orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
            if (orgid != null) {
                this.getModel().setValue("org", orgid);
            }
        }
        // Runs on every new record, even when the org step was skipped.
        initEntryentityFetch();

        // 如果来源是纳税申报，规则用途赋值为‘nssb’，否则为‘swyc’。
        if (getView().getParentView() != null) {
            Object isNssb = this.getView().getParentView().getFormShowParameter().getCustomParam("isNssb");
            if ("true".equals(isNssb)) {
                this.getModel().setValue("rulepurpose", "nssb");
            } else {
                this.getModel().setValue("rulepurpose", "swyc");
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载数据后设置面板可见性及纳税状态下拉项
        this.showCbQskj();
        this.setComboItemsList();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The check runs for any operation while the form is in add-new status; an existing record
        // being edited is never checked here.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(status == OperationStatus.ADDNEW){
            // 同一组织、房地产项目下已存在自用规则时，不允许重复新增
            String ruletype = (String) this.getModel().getValue("ruletype");
            Object org = this.getModel().getValue("org");
            // Missing org or project are passed as 0L, so the lookup still runs with a zero id.
            Long orgId = org == null ? 0L:((DynamicObject) org).getLong("id");
            Object project = this.getModel().getValue("project");
            Long projectId = project == null ? 0L:((DynamicObject) project).getLong("id");
            // The existence query runs before the rule type is checked, so it happens even for
            // non-private rules.
            boolean exists = ruleConfigService.isExists(orgId,projectId,"private");
            if("private".equals(ruletype)&&exists){
                this.getView().showErrorNotification(ResManager.loadKDString("当前房地产项目已经存在“自用规则”，不得重复新增。","RuleConfigEditPlugin_2", "taxc-tcept"));
                // Cancelling stops the operation, so the duplicate private rule is not saved.
                args.setCancel(true);
                return;
            }
        }

    }

    public String getModelObjString(String prop, String name) {
        // Returns "" when the field is empty, so callers get an empty string rather than null.
        return Optional.ofNullable((DynamicObject) getModel().getValue(prop)).map(s->s.getString(name)).orElseGet(()->"");

    }

    public void setComboItemsList() {
        // With no project selected, the options are built from "".
        String swqsytfl = getModelObjString(PROJECT, SWQSYTFL);
        // 纳税状态下拉框动态选项
        ComboEdit taxstateComboEdit = this.getView().getControl("taxstate");
        taxstateComboEdit.setComboItems(TaxStateEnum.getComboItem(swqsytfl,false));
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the project selector is filtered; with no org chosen it opens without these
        // filters.
        if (PROJECT.equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                return;
            }
            long orgid = org.getLong("id");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter orgFilter = new QFilter("taxorg", "=", orgid);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter groupFilter = new QFilter("group.number", "=", "001");
            QFilter enableFilter = new QFilter("enable", "=", "1");


            // The list shows only records whose taxorg is the current org, whose status is "C",
            // whose group number is "001" and whose enable is "1".
            listShowParameter.getListFilterParameter().setFilter(orgFilter.and(statusFilter).and(groupFilter).and(enableFilter));
            // Limits the tree to group number "001", matching the list filter groupFilter.
            List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
            qFilters.add(new QFilter("number", "in", "001"));
        }
    }




    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        if ("rulepurpose".equals(name)) {
            this.showCbQskj();
        }
        if ("org".equals(name)) {
            // The project list is filtered by org, so a new org clears the project.
            this.getModel().setValue(PROJECT, null);
        }
        // 房地产项目
        if (PROJECT.equals(name)) {
            // A cleared project leaves the mapping entry as it was, but the combo below is reset
            // to the options for "".
            if (newValue != null) {
                String method = ((DynamicObject) newValue).getString(SWQSYTFL);
                initTaxStateComboItems(method);
                initEntryentityMap(method);
            }
            setComboItemsList();
        }
        if ("minarea".equals(name) || "maxarea".equals(name)) {
            // min/max pairs share checkRange, which reads both ends from the row that changed.
            checkRange(e, "minarea", "maxarea");
        }
        if ("mintotalprice".equals(name) || "maxtotalprice".equals(name)) {
            checkRange(e, "mintotalprice", "maxtotalprice");
        }
        if ("minprice".equals(name) || "maxprice".equals(name)) {
            checkRange(e, "minprice", "maxprice");
        }
        if ("minplotratio".equals(name) || "maxplotratio".equals(name)) {
            checkRange(e, "minplotratio", "maxplotratio");
        }
        if ("signingstart".equals(name) || "signingend".equals(name)) {
            checkRangeDate(e, "signingstart", "signingend");
        }




    }

    /**
     * 规则用途包含‘swyc’时显示advconap面板，否则隐藏
     */
    private void showCbQskj() {
        // A null purpose hides the panel.
        String rulepurpose = (String) this.getModel().getValue("rulepurpose");
        this.getView().setVisible(rulepurpose != null && rulepurpose.contains("swyc"), "advconap");

    }

    /**
     * 数据录入输错，重置数据
     *
     * @param args
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        // Writes the old value back to the same field and row that were just edited.
        this.getModel().setValue(name, oldValue, rowIndex);
    }

    /**
     * Reverts only when both ends are positive and min exceeds max: min 100 with max 50 reverts
     * the edited field, while min 100 with max 0 is kept.
     */
    private void checkRange(PropertyChangedArgs e, String minField, String maxField) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        BigDecimal minValue = (BigDecimal) getModel().getValue(minField, rowIndex);
        BigDecimal maxValue = (BigDecimal) getModel().getValue(maxField, rowIndex);
        if (minValue != null && maxValue != null && minValue.compareTo(maxValue) > 0) {
            // Both ends must be greater than zero before the edit is rolled back.
            if (minValue.compareTo(BigDecimal.ZERO) > 0 && maxValue.compareTo(BigDecimal.ZERO) > 0) {
                rollbackPropertyChange(e);
                this.getView().showErrorNotification(ResManager.loadKDString("数值下限不能大于上限。", "RuleConfigEditPlugin_0", "taxc-tcept"));
            }
        }
    }

    private void checkRangeDate(PropertyChangedArgs e, String startField, String endField) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Date start = (Date) getModel().getValue(startField, rowIndex);
        Date end = (Date) getModel().getValue(endField, rowIndex);
        // Equal dates pass; only a start strictly after the end reverts the edited date.
        if (start != null && end != null && start.compareTo(end) > 0) {
            rollbackPropertyChange(e);
            this.getView().showErrorNotification(ResManager.loadKDString("日期起的时间不能大于止的时间。", "RuleConfigEditPlugin_1", "taxc-tcept"));
        }
    }

    private void initTaxStateComboItems(String type) {
        ComboEdit comboEdit = this.getView().getControl("taxstate");
        comboEdit.setComboItems(TaxStateEnum.getComboItem(type,false));
    }

    /**
     * Clears entryentitymap, creates one row per visible tax-state option, then writes option i
     * into row i: three visible options give rows 0 to 2.
     */
    private void initEntryentityMap(String method) {
        // 获取combo
        List<ComboItem> comboItem = TaxStateEnum.getComboItem(method,false);
        // 获取数据模型
        IDataModel model = this.getModel();
        // 清空单据体
        model.deleteEntryData("entryentitymap");
        // 循环插入数据
        List<ComboItem> collect = comboItem.stream().filter(a->a.isItemVisible()).collect(Collectors.toList());
        // The row count comes from the filtered list, so hidden options get no rows.
        model.batchCreateNewEntryRow("entryentitymap", collect.size());
        for (int i = 0; i < collect.size(); i++) {
            this.getModel().setValue("taxstate", collect.get(i).getValue(), i);
        }
    }

    private void initEntryentityFetch() {
        // Rows 0 to 2 hold land cost, development cost and development expenses. Land cost is
        // fetched including tax, and the other two excluding tax.
        getModel().setValue("costitemname", ResManager.loadKDString("土地成本","RuleConfigEditPlugin_3", "taxc-tcept"), 0);
        getModel().setValue("costitemname", ResManager.loadKDString("房地产开发成本","RuleConfigEditPlugin_4", "taxc-tcept"), 1);
        getModel().setValue("costitemname", ResManager.loadKDString("房地产开发费用","RuleConfigEditPlugin_5", "taxc-tcept"), 2);
        getModel().setValue("fetchtype", "includingtax", 0);
        getModel().setValue("fetchtype", "excludingtax", 1);
        getModel().setValue("fetchtype", "excludingtax", 2);
    }
}
