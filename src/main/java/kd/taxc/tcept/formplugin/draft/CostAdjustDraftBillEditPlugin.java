/*
 * Drives the edit form of a cost adjustment draft: on a new bill it picks a default taxpayer
 * organisation, project, scheme and version, then asks CostAdjustDraftService for the adjustment
 * rows (entryentity) and cost totals (entryentity2) and writes them into the model. Changing a
 * basic field (org, houseproject, scheme, billno, version) wipes all three grids and recomputes
 * from scratch. Editing a manual adjustment in entryentity1 only recomputes the totals. The recalc
 * and reset operations rerun the same calc path after checks in beforeDoOperation, and save is
 * cancelled when the same-clear-period flag conflicts with the project. The costitem1 lookup is
 * narrowed to cost items of the current cost report.
 */
package kd.taxc.tcept.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.CostAdjustDraftService;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

public class CostAdjustDraftBillEditPlugin extends AbstractDraftBillEditPlugin implements BeforeF7SelectListener {
    /**
     * Model key of the flag saying the clear period should match the project's cost period; the
     * value "1" means yes and is what checkClearPeriod tests.
     */
    public static final String SAMECLEAROFCOST = "sameclearofcost";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin registers itself on costitem1 so that beforeF7Select runs for that lookup;
        // without this the filters added there are never applied.
        BasedataEdit base=this.getView().getControl("costitem1");
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //非切换主组织时，带出默认数据并计算；切换主组织时清空基本信息
        if(!"true".equals(getModel().getContextVariable("isChangingMainOrg"))) {
            Long orgid =null;
            Long project=null;
            Long scheme=null;
            String version=null;
            // When org and project come in the custom params, all four values are taken from the
            // caller; scheme must then also be a numeric string, or parseLong throws.
            if (customParams.get("org")!=null && customParams.get("project")!=null){
                orgid = Long.parseLong((String) customParams.get("org"));
                project = Long.parseLong((String) customParams.get("project"));
                scheme = Long.parseLong((String) customParams.get("scheme"));
                version = (String) customParams.get("version");
            }else {
                // Otherwise the org falls back from the model value to the login org, and
                // OrgCheckUtil picks one from the user's permitted orgs; a null result ends setup
                // with nothing filled in.
                DynamicObject defaultorg = (DynamicObject)getModel().getValue("org");
                Long org = defaultorg != null ?defaultorg.getLong("id") : RequestContext.get().getOrgId();
                DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()), true);
                orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
                if (orgid==null) return;
                Boolean approve = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
                if (!approve) {
                        //非纳税主体组织，清空组织后不再处理
                        getModel().setValue("org",null);
                        return;
                }
                 // Defaults are the org's first project, the latest scheme for that project, and
                 // the first version offered for that scheme, or null when the scheme has no
                 // versions.
                 project = TaxProjectDataService.queryFirstProjectByOrg(orgid);
                 scheme=SchemaDataService.queryLastScheme(orgid, project);
                List<ComboItem> comboItems = getVersionComboItemsList( scheme);
                version = comboItems.isEmpty()?null:comboItems.get(0).getValue();
            }
            getModel().setValue("org", orgid);
            getModel().setValue("houseproject", project);
            getModel().setValue("scheme", scheme);
            String entityId = this.getView().getEntityId();
            setSameClearOfcostValue(entityId,getModel(),scheme);
            getModel().setValue("swqsytfl",TaxProjectDataService.queryProjectSwqsytfl(project));
            getModel().setValue("clearperiod",SchemaDataService.querySchemeClearperiod(scheme));
            getModel().setValue("version",version);
            // calc runs only when project and scheme are real ids (non-null, non-zero). It reads
            // the version back from the model, so the setValue above must come first, and it
            // starts with no manual adjustments.
            if (project!=null&&project!=0&&scheme!=null&&scheme!=0){
                calc(orgid,project,scheme,getVersion(),new ArrayList<>());
            }
        }else {
            // On a main-org switch the dependent basic fields are cleared and nothing is computed.
            getModel().setValue("houseproject",null);
            getModel().setValue("scheme",null);
            getModel().setValue(SAMECLEAROFCOST,null);
            getModel().setValue("version",null);
        }
        // Runs on both branches, but the early returns above skip it, so in those cases the
        // version combo is not refreshed.
        setVersionComboItemsList((DynamicObject) getModel().getValue("scheme"));
    }

    @Override
    public void afterBindData(EventObject e) {
        // The version combo items depend on the scheme, so they are rebuilt on every bind.
        setVersionComboItemsList((DynamicObject) getModel().getValue("scheme"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A caller passing fromDesk=true locks the basic fields. For a new bill the next check
        // re-enables only sameclearofcost, because it runs after the lock.
        if ((Boolean)customParams.getOrDefault("fromDesk",Boolean.FALSE)){
            this.getView().setEnable(Boolean.FALSE,"org","houseproject","scheme","version","sameclearofcost");
        }
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            getView().setEnable(Boolean.TRUE,"sameclearofcost");
        }
        // Refreshes the clearterm1 choices to match the clear period of the bound data.
        updateClearPeriodCombo();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only removing a manual adjustment row changes the input to calc; the remaining
        // entryentity1 rows are passed in so they survive the recomputation.
        if ("entryentity1".equals(e.getEntryProp().getName())){
            calc(getOrgid(),getProjectId(),getSchemeId(),getVersion(),getCbsgTzEntryData());
        }
    }

    public void afterCopyData(EventObject e) {
        //不复制方案字段
        getModel().setValue("scheme",null);
        // The copy also starts without the source's computed adjustment rows.
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        entryentity.clear();
    }




    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // amoutAdj are the manual adjustment fields of entryentity1; baseField are the header
        // fields that decide which data the draft is built from.
        ArrayList<String> amoutAdj = Lists.newArrayList("sgtzzhsje1","sgtzzbhsje1","costitem1");
        ArrayList<String> baseField = Lists.newArrayList("org","houseproject","scheme","billno","version");
        if (SAMECLEAROFCOST.equals(name) || "houseproject".equals(name) || "clearperiod".equals(name)) {
            //主体是否勾选“适用清算分期与该项目成本分期一致”，与方案本身的清算分期核对是否一致，不一致提示
            checkClearPeriod();
        }
        if(amoutAdj.contains(name) || baseField.contains(name)) {
            // A base field change invalidates every grid, so all three are emptied and redrawn
            // before any recomputation, and the clearterm1 items are reloaded.
            if (baseField.contains(name)) {
                getModel().deleteEntryData("entryentity");
                getModel().deleteEntryData("entryentity1");
                getModel().deleteEntryData("entryentity2");
                this.getView().updateView("entryentity");
                this.getView().updateView("entryentity1");
                this.getView().updateView("entryentity2");
                updateClearPeriodCombo();
            }
            // Without org, project and scheme nothing can be computed, so the grids stay as they
            // are (empty after a base field change).
            if(getOrgid()==null||getProjectId()==null|| getSchemeId()==null) {
                return;
            }
            // This is read after the clearing above, so after a base field change it comes from
            // the emptied entryentity1 and calc starts without manual adjustments.
            List<Map<String, Object>> cbsgtz = getCbsgTzEntryData();
            // An amount edit keeps the adjustment rows and only rebuilds the totals grid from the
            // current entryentity and entryentity1 contents.
            if (amoutAdj.contains(name)){
                List<Map<String, Object>> stxstz = getStxsTzEntryData();
                List<Map<String, Object>> cbhjlist= CostAdjustDraftService.calcCbHj(getOrgid(),getProjectId(),getSchemeId(),getVersion(),stxstz,cbsgtz);
                setCbhjEntryData(cbhjlist);
                this.getView().updateView("entryentity2");
            }
            if (baseField.contains(name)) {
                calc(getOrgid(), getProjectId(), getSchemeId(), getVersion(), cbsgtz);
            }
        }

    }
    /**
     * Returns false and clears the flag when the flag is "1" but the scheme's clear period, as a
     * string, differs from the project's cbfq. For example, scheme period 2 with cbfq "3" shows an
     * error and returns false. A missing project, a null cbfq or a flag other than "1" passes.
     */
    public boolean checkClearPeriod(){
        String sameclearofcost = (String)getModel().getValue(SAMECLEAROFCOST);
        // Compares against the clear period stored on the scheme, not the clearperiod field on the
        // form.
        String clearperiod =String.valueOf(SchemaDataService.querySchemeClearperiod(getSchemeId()));
        DynamicObject project = (DynamicObject)getModel().getValue("houseproject");
        if ("1".equals(sameclearofcost) && project!=null&&clearperiod!=null){
            String cbfq = project.getString("cbfq");
            if (cbfq!=null&&!Objects.equals(clearperiod,cbfq)){
                this.getView().showErrorNotification(ResManager.loadKDString("本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。", "SchemeEditPlugin_2", "taxc-tcept", new Object[0]));
                getModel().setValue(SAMECLEAROFCOST,null);
                return false;
            }
        }
        return true;
    }
    /**
     * Full recomputation: the service returns the adjustment rows under "stxstz" and the totals
     * under "cbhj". Both grids are rewritten and redrawn, but entryentity1 is left alone, so
     * callers that clear it must refresh its view themselves.
     */
    private void calc(Long orgid, Long projectId, Long schemeId,String version, List<Map<String, Object>> cbsgtz) {
        Map<String, List> result = CostAdjustDraftService.callBillAll(orgid,projectId,schemeId,version,cbsgtz);
        List<Map<String, Object>> stxstzlist = result.get("stxstz");
        List<Map<String, Object>> cbhjlist = result.get("cbhj");
        setValueInModel(stxstzlist,cbhjlist);
        this.getView().updateView("entryentity");
        this.getView().updateView("entryentity2");
    }



    private void setValueInModel(List<Map<String, Object>> stxstzlist,List<Map<String, Object>> cbhjlist) {
        setStxsTzEntryData(stxstzlist);
        setCbhjEntryData(cbhjlist);
    }

    /**
     * Converts the manual adjustment grid into the map form the service expects.
     */
    private List<Map<String, Object>> getCbsgTzEntryData() {
        DynamicObjectCollection cbsgEntity = this.getModel().getEntryEntity("entryentity1");
        List<Map<String, Object>> cbsgTzEntryData = CostAdjustDraftService.getCbsgTzEntryData(cbsgEntity);
        return cbsgTzEntryData;
    }

    private List<Map<String, Object>> getStxsTzEntryData() {
        DynamicObjectCollection stxsEntry = this.getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> stxsTzEntryData = CostAdjustDraftService.getStxsTzEntryData(stxsEntry);
        return stxsTzEntryData;
    }
    public String getSameclearofcost() {
        return (String)getModel().getValue(SAMECLEAROFCOST);
    }
    /**
     * Replaces entryentity with one row per map, in list order; an empty list leaves the grid
     * empty. The beginInit/endInit pair wraps the bulk writes as model initialisation.
     */
    private void setStxsTzEntryData(List<Map<String, Object>> stxstz) {
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        if (stxstz.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", stxstz.size());
            for (int i = 0; i < stxstz.size(); i++) {
                Map<String, Object> map = stxstz.get(i);
                int finalI = i;
                // Registered extension services first write their own fields into row i, then the
                // standard fields are set.
                CostAdjustDraftService.getCostAdjustDraftExtServices().forEach(extService -> extService.setStxsTzFieldDataToModel(model, map, finalI));
                model.setValue("costadtype", map.get("costadtype"), i);
                model.setValue("clearterm", map.get("clearterm"), i);
                model.setValue("costitem", map.get("costitem"), i);
                model.setValue("sgtzzhsje", map.get("sgtzzhsje"), i);
                model.setValue("sgtzzbhsje", map.get("sgtzzbhsje"), i);
            }
        }
        model.endInit();
    }
    /**
     * If the clear period yields no items, clearterm1 keeps the items it already had.
     */
    private void updateClearPeriodCombo(){
        int clearperiod = getClearPeriod();
        List<ComboItem> clearterms = SchemaDataService.getItemsByClearPeriod(clearperiod);
        if (EmptyCheckUtils.isNotEmpty(clearterms)){
            ComboEdit mulComboEdit1 = this.getView().getControl("clearterm1");
            mulComboEdit1.setComboItems(clearterms);
        }
    }
    /**
     * Rewrites the totals grid from the maps. Each map must carry costitem2 as a Long, because the
     * total check below unboxes it.
     */
    private void setCbhjEntryData(List<Map<String, Object>> cbhj) {
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity2");
        if (cbhj.size() > 0) {
            model.batchCreateNewEntryRow("entryentity2",cbhj.size());
            for (int i = 0; i < cbhj.size(); i++) {
                Map<String, Object> map = cbhj.get(i);
                model.setValue("costitemname",map.get("costitemname"), i);
                model.setValue("costitem2", map.get("costitem2"), i);
                model.setValue("tzqhsje", map.get("tzqhsje"), i);
                model.setValue("tzqbhsje", map.get("tzqbhsje"), i);
                model.setValue("sgtzzhsje3",map.get("sgtzzhsje3"), i);
                model.setValue("sgtzzbhsje4", map.get("sgtzzbhsje4"), i);
                model.setValue("tzhhsje", map.get("tzhhsje"), i);
                model.setValue("tzhbhsje", map.get("tzhbhsje"), i);
                // The row with costitem2 0 is the grand total. Its before, adjustment and after
                // tax-included amounts are copied to the header fields befortaxamount, adjamount
                // and aftertaxamount, set without a row index.
                if (0L==((Long)map.get("costitem2"))){//总加
                    model.setValue("befortaxamount", map.get("tzqhsje"));
                    model.setValue("adjamount",map.get("sgtzzhsje3"));
                    model.setValue("aftertaxamount", map.get("tzhhsje"));
                }
            }
        }
        model.endInit();
    }

    /**
     * Gate for recalc: needs org, project and scheme, and billstatus "A". For a saved bill
     * (non-zero id) the cost report's cost items must also still match entryentity2; an unsaved
     * bill skips that last check.
     */
    private boolean checkCalcCondition() {
        if (getOrgid()==null || getProjectId()==null || getSchemeId()==null){
            this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "CostAdjustDraftBillEditPlugin_1", "taxc-tcept", new Object[0]));
            return false;
        }
        String billstatus = (String) getModel().getValue("billstatus");
        if (!"A".equals(billstatus)){
            this.getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。", "CostAdjustDraftBillEditPlugin_2", "taxc-tcept", new Object[0]));
            return false;
        }else{
            //判断成本报表中的成本项目是否有变更
            DynamicObjectCollection entryentity2 = this.getModel().getEntryEntity("entryentity2");
            Long id=(Long)getModel().getValue("id");
            boolean changedCostItem=id==null || id==0? false:CostAdjustDraftService.isChangedCostItem(getOrgid(),getProjectId(),getSchemeId(),getVersion(),"entryentity2", entryentity2);
            if (changedCostItem){
                this.getView().showErrorNotification(ResManager.loadKDString("“成本报表”中的“成本项目”已变更，请重置底稿。", "CostAdjustDraftBillEditPlugin_3", "taxc-tcept", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            //重新取数
            if ("recalc".equals(operateKey)) {
                // A cancelled recalc never reaches the recalc branch of afterDoOperation, so calc
                // is not rerun.
                if (!checkCalcCondition()) {
                    args.setCancel(true);
                }
            }
        }
        Object source = args.getSource();
        // Save is recognised by its operation type, not its key, and is cancelled when
        // checkClearPeriod rejects the flag.
        if (source instanceof Save){
            if (!checkClearPeriod()){
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // recalc keeps the manual adjustments in entryentity1 and recomputes the other grids
        // around them.
        if ("recalc".equals(operateKey)) {
            //重新取数
            calc(getOrgid(),getProjectId(),getSchemeId(),getVersion(),getCbsgTzEntryData());
            this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "CostAdjustDraftBillEditPlugin_4", "taxc-tcept", new Object[0]));
            DraftCommonUtils.logCxqsOperation(formShowParameter.getFormId(),getBillNo());//操作记录
        }else if("reset".equals(operateKey)){
            getModel().setValue("swqsytfl",TaxProjectDataService.queryProjectSwqsytfl(getProjectId()));
            getModel().setValue("clearperiod",SchemaDataService.querySchemeClearperiod(getSchemeId()));
            getModel().deleteEntryData("entryentity1");
            calc(getOrgid(), getProjectId(), getSchemeId(), getVersion(), getCbsgTzEntryData());
            this.getView().updateView("entryentity1");
            updateClearPeriodCombo();
            this.getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "CostAdjustDraftBillEditPlugin_5", "taxc-tcept", new Object[0]));
            DraftCommonUtils.logCzdgOperation(formShowParameter.getFormId(),getBillNo());//操作记录
        }
    }

    private String getBillNo() {
        return (String) this.getModel().getValue("billno");
    }





    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        // costitem1 choices are limited to the last-level cost items in the cost report for the
        // current org, project, scheme and version.
        if ("costitem1".equals(name)) {
            Set<Object> ids=CostReportDataService.getLastLevelCostItemIdsByUniq(getOrgid(),getProjectId(),getSchemeId(),getVersion());
            Set<String> numbers = CostReportDataService.queryCostItemsUpLevelNumbers(ids);
            QFilter idFilter = new QFilter("id", "in", ids);
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(idFilter);
            //树形控件的过滤
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", numbers));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("org", "=", getOrgid()));
            formShowParameter.setCustomParam("custom_filter", "1");
        }
    }


}
