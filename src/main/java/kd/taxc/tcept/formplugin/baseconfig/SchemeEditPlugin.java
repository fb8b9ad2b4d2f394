/*
 * Backs the scheme edit form. On new data it defaults the org to a permitted taxpayer org and
 * rebuilds the second-split entry (entryentity1) from the project's classification; later project
 * or split-method changes rebuild it again. Saving is cancelled when the clear-period or
 * split-ratio check fails, and a new bill with no version rows gets a first row numbered from the
 * bill number. The version entry (entryentity) is numbered on each new row, and its rows cannot be
 * deleted while DeskService reports them referenced. One F7 listener narrows the project,
 * income-version and cost-version pickers.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.statistics.DeskService;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;

/**
 * 方案编辑界面插件
 */
public class SchemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only to ask whether a version code is referenced before its rows may be deleted.
     */
    private DeskService deskService = new DeskService();

    /**
     * All three fields share this plugin as F7 listener; beforeF7Select tells them apart by
     * property name, so a field added here needs its own branch there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit incomever = this.getControl("incomever");
        incomever.addBeforeF7SelectListener(this);
        BasedataEdit costver = this.getControl("costver");
        costver.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the context variable isChangingMainOrg is "true" the org defaulting is skipped, but
        // complementEntry below still runs in both cases.
        String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
        if(!"true".equals(isChangingMainOrg)) {
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()),true);
            // Permitted orgs are narrowed to the ids the tax main data service returns as
            // taxpayers, so the default can only be a taxpayer org.
            List<Long> istaxpayers = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(col.stream().map(s->s.getLong("id")).collect(Collectors.toList())).getData();
            col = col.stream().filter(s->istaxpayers.contains(s.getLong("id")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            Long org = RequestContext.get().getOrgId();
            // The default is chosen from the request's current org and the filtered list; a null
            // result leaves org unset.
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(),org,col);
            if (orgid!=null){
                getModel().setValue("org",orgid);
            }
        }
        complementEntry();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after load as well as after creation, so the panel's visibility matches the stored
        // split method.
        this.showEntryentity1();
    }

    /**
     * 非清算业态二次分摊方法为“other”时，显示二次分摊比例面板
     */
    private void showEntryentity1(){
        Object value = this.getModel().getValue("reshareofunclear");
        this.getView().setVisible("other".equals(value),"advconap1");
    }


    /**
     * 如果复制新增就要清空的分录
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Version codes start with the bill number (number-0001), so rows copied from another bill
        // would carry that bill's number.
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(source instanceof Save){
            // Each check shows its own error, and checkClearPeriod also clears sameclearofcost;
            // because of short-circuiting, the ratio check is skipped when the period check
            // already failed.
            if(!checkClearPeriod() || !checkSecondFlitRatioTotal()){
                args.setCancel(true);
            }
            //在新增的时候给版本初始化第一版
            if(status==OperationStatus.ADDNEW){
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                // Seeds only an empty entry: for bill number "FA01" the first row becomes code
                // "FA01-0001", name "V1".
                if(CollectionUtils.isEmpty(entity)){
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    String value = dataEntity.getString("number");
                    this.getModel().batchCreateNewEntryRow("entryentity",1);
                    this.getModel().setValue("versioncode",String.format("%1$s-%2$s", value, "0001"),0);
                    this.getModel().setValue("versionname", "V1",0);
                    this.getView().updateView("entryentity");
                }
            }
        }
        if (args.getSource() instanceof DeleteEntry) {
            // Whatever entry the DeleteEntry targets, the selected rows of entryentity are what
            // get checked.
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Referenced codes are joined with a full-width comma; one referenced row cancels the
            // whole delete, including unreferenced rows.
            String collect = Arrays.stream(selectRows).boxed()
                    .map(index -> this.getModel().getEntryRowEntity("entryentity", index))
                    .filter(s -> deskService.existRefVersion(s.getString("versioncode")))
                    .map(s -> s.getString("versioncode"))
                    .collect(Collectors.joining("，"));
            if(StringUtil.isNotEmpty(collect)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“版本号:%s”已经被引用，不允许删除。", "SchemeEditPlugin_1", "taxc-tcept", new Object[0]), collect));
                args.setCancel(true);
            }
        }
    }

    /**
     * 新增分录的时候自动生成版本号
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The new row is the last row (size-1); it is numbered from the row with the highest
        // version code, found by sorting codes as strings in descending order, which matches
        // numeric order because the suffix is zero-padded to four digits.
        if (args.getSource() instanceof NewEntry && "newentry".equals(args.getOperateKey())) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            int size = entity.size();
            List<DynamicObject> collect = entity.stream().sorted(Comparator.comparing((DynamicObject s)->s.getString("versioncode")).reversed()).collect(Collectors.toList());
            DynamicObject maxObj = collect.get(0);
            String versioncode = maxObj.getString("versioncode");
            String versionname = maxObj.getString("versionname");
            String value = (String)this.getModel().getValue("number");
            // Blank code and name on the top row means no numbered row exists yet, so the new row
            // starts at number-0001 / V1.
            if(StringUtil.isBlank(versioncode) && StringUtil.isBlank(versionname)){
                String num = value + "-" + "0001";
                this.getModel().setValue("versioncode", num, size-1);
                this.getModel().setValue("versionname", "V1", size-1);
            }else{
                // Example: top row "FA01-0002" / "V2"; the last dash part "0002" gives 3, padded
                // to "0003"; "V2".split("V") gives ["", "2"], so the name becomes "V3". The prefix
                // is the current bill number, not the top row's.
                String[] codeParts = maxObj.getString("versioncode").split("-");
                String[] nameParts = maxObj.getString("versionname").split("V");
                String newvercode = String.format("%04d", Integer.parseInt(codeParts[codeParts.length - 1]) + 1);
                Integer newvername = Integer.parseInt(nameParts[1]) + 1;
                this.getModel().setValue("versioncode",String.format("%1$s-%2$s", value, newvercode), size-1);
                this.getModel().setValue("versionname", String.format("%1$s%2$s","V",newvername),size-1);
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 数据变化事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Any of these three fields can break the period match, so the check re-runs and may reset
        // sameclearofcost.
        if ("sameclearofcost".equals(name) || "project".equals(name) || "clearperiod".equals(name)){
            this.checkClearPeriod();
        }
        if ("reshareofunclear".equals(name)){
            showEntryentity1();
        }
        // A new project can change its classification, and a new split method needs fresh rows, so
        // entryentity1 is rebuilt.
        if("reshareofunclear".equals(name) || "project".equals(name)) {
            complementEntry();
        }
    }

    /**
     * 按照所选房地产项目的业态分类，重新补全二次分摊分录的业态行
     */
    private void complementEntry() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        Long projectId = project == null ? null : project.getLong("id");
        // The project's classification picks the state list: "1" uses the three-method list, "2"
        // getTwoMethodTwo, anything else getTwoMethod.
        String swytfl = TaxProjectDataService.queryProjectSwqsytfl(projectId);
        List<String> collect;
        if("1".equals(swytfl)){
            collect = TaxStateEnum.getThreeMethod(false).stream().map(a -> a.getValue()).collect(Collectors.toList());
        }else if("2".equals(swytfl)) {
            collect = TaxStateEnum.getTwoMethodTwo(false).stream().map(a -> a.getValue()).collect(Collectors.toList());
        } else {
            collect = TaxStateEnum.getTwoMethod(false).stream().map(a -> a.getValue()).collect(Collectors.toList());
        }
        // No row is created for the not-calculated state; remove drops its first occurrence from
        // the list.
        collect.remove(TaxStateEnum.UN_CALC_STATE.getCode());
        // Rows are written between beginInit and endInit, and the grid is then refreshed
        // explicitly with updateView.
        this.getModel().beginInit();
        // Each rebuild discards the earlier rows, including any splitrate values already entered.
        this.getModel().deleteEntryData("entryentity1");
        for (String s : collect) {
            int newEntryRow = this.getModel().createNewEntryRow("entryentity1");
            this.getModel().setValue("taxstate",s,newEntryRow);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity1");
    }

    /**
     * Used by save. Only the "other" method with at least one row is checked; splitrate values are
     * summed and must equal exactly 1, e.g. 0.6 + 0.4 passes, 0.6 + 0.3 fails; compareTo ignores
     * scale, so 1.00 also passes.
     */
    public boolean checkSecondFlitRatioTotal() {
        String reshareofunclear = (String) this.getModel().getValue("reshareofunclear");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity1");
        if("other".equals(reshareofunclear) && entity.size() > 0){
            BigDecimal total = entity.stream().map(a -> a.getBigDecimal("splitrate")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if(BigDecimal.ONE.compareTo(total) != 0){
                this.getView().showErrorNotification(ResManager.loadKDString("“非清算业态二次分摊方法”为其他分摊方法时，二次分摊比例合计须为100%。","SchemeEditPlugin_5", "taxc-tcept", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     *
     * 当选择‘清算分期与成本分期是否一致’为‘是’时，
     * 若本方案的“清算分期”和“房地产项目-成本分期”不一致，则弹框提示“本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。”
     */
    public boolean checkClearPeriod() {
        String sameclearofcost = (String) this.getModel().getValue("sameclearofcost");
        String clearperiod = (String) this.getModel().getValue("clearperiod");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // 当选择‘清算分期与成本分期是否一致’为‘是’时
        if ("1".equals(sameclearofcost) && project!=null && sameclearofcost!=null && clearperiod!=null) {
            String cbfq = project.getString("cbfq");
            ClearPeriodEnum byCode = ClearPeriodEnum.getByCode(clearperiod);
            // The clear period's enum order, as text, must equal the project's cbfq, e.g. order 2
            // needs cbfq "2"; an unknown code or missing cbfq passes, and a mismatch resets the
            // answer to null.
            if(cbfq!=null && byCode!=null && !Objects.equals(byCode.getOrder() + "", cbfq)){
                this.getView().showErrorNotification(ResManager.loadKDString("本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。","SchemeEditPlugin_2", "taxc-tcept", new Object[0]));
                this.getModel().setValue("sameclearofcost", null);
                return false;
            }
        }
        return true;
    }

    /**
     * before open f7
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Without an org no filter is set; otherwise the list shows projects of that tax org with
        // status "C", group number "001" and enable "1".
        if("project".equals(evt.getProperty().getName())){
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            long orgid = org.getLong("id");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter orgFilter = new QFilter("taxorg", "=", orgid);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter groupFilter = new QFilter("group.number", "=", "001");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            listShowParameter.getListFilterParameter().setFilter(orgFilter.and(statusFilter).and(groupFilter).and(enableFilter));
            //左树只显示编号为001的分组
            List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
            // Appends to the tree filters already on the parameter instead of replacing them.
            qFilters.add(new QFilter("number","in", "001"));
        } else if ("incomever".equals(evt.getProperty().getName())) {
            //收入数据源版本弹框，左树限定为指定节点
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("收入数据源版本","SchemeEditPlugin_3", "taxc-tcept", new Object[0]));
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
            // Both version pickers replace the tree filter with one filter on this fixed node id;
            // the income and cost branches use the same id.
            treeFilterParameter.getQFilters().add(new QFilter("id", "=", 1910236729319735296L));
            formShowParameter.setTreeFilterParameter(treeFilterParameter);
        } else if ("costver".equals(evt.getProperty().getName())) {
            //成本数据源版本弹框，左树限定为指定节点
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("成本数据源版本","SchemeEditPlugin_4", "taxc-tcept", new Object[0]));
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
            treeFilterParameter.getQFilters().add(new QFilter("id", "=", 1910236729319735296L));
            formShowParameter.setTreeFilterParameter(treeFilterParameter);
        }
    }
}
