/*
 * Runs the multi-step editing page of the other-adjustment draft bill (tcept_qita_draft_bill),
 * whose steps are djdj, sjjjkc and jjkc. When the page opens, the header (number, org, project,
 * scheme, version, deductbycost) is filled from a saved draft found by mainbillpk, from workbench
 * parameters, or from permission-based defaults. The page then asks QiTaAdjustDraftService for the
 * visible steps and shows the first or saved step. The current step is kept in the page cache
 * under PAGE_CACHE_CURRENT_STEP, and the step buttons, validation in beforeItemClick and the save
 * operation all read it from there. propertyChanged chains header defaults (org to project to
 * scheme to version) and rebuilds the entries, and it spreads base, rate and amount figures across
 * clearing periods. afterDoOperation handles the reset, recalc and save operations, and save
 * persists through QiTaAdjustDraftService.createOrUpdate.
 */
package kd.taxc.tcept.formplugin.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.draft.QiTaAdjustDraftService;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;

/**
 * @desc :   其他调整表-表单页面
 */
public class QiTaAdjustDraftFormPlugin extends CommonFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    // 底部栏
    protected static final String NEXT_KEY = "next";
    /**
     * Key of the previous-step button; setPageButtonVisible toggles it with the literal "forward",
     * so the two must stay equal.
     */
    protected static final String FORWARD_KEY = "forward";
    // 按钮
    public static final String RESET = "reset";
    /**
     * Operation key that is checked in three places: beforeItemClick checks required fields,
     * beforeDoOperation allows it only for new or status "A" drafts, and afterDoOperation reloads
     * the step data.
     */
    public static final String RECALC = "recalc";
    public static final String SAVE = "save";
    // 字段
    public static final String NUMBER = "number";
    public static final String ORG = "org";
    public static final String PROJECT = "project";
    public static final String SCHEME = "scheme";
    public static final String VERSION = "version";
    public static final String DJDJMETHOD = "djdjmethod";
    public static final String JJKCADJUST = "jjkcadjust";
    public static final String SWQSYTFL = "swqsytfl";
    public static final String MAXCLEARPERIOD = "maxclearperiod";
    public static final String DJDJ = "djdj";
    public static final String SJJJKC = "sjjjkc";
    public static final String JJKC = "jjkc";
    /**
     * Page cache key for the step currently shown; some writers use the literal
     * "pageCacheCurrentStep", which must keep the same text as this constant.
     */
    public static final String PAGE_CACHE_CURRENT_STEP = "pageCacheCurrentStep";
    public static final String TCEPT_QITA_DRAFT_BILL = "tcept_qita_draft_bill";
    /**
     * Cost-allocation-method field of entryentity1; changing it redistributes the row's djdjsum
     * across periods by that method's split rates.
     */
    public static final String ENTITY_1_FTFF = "entity1_ftff";
    /**
     * Cost-allocation-method field of entryentity2; beforeF7Select limits both method fields to
     * tcept_cost_allo_meth data visible to the current org.
     */
    public static final String ENTITY_2_FTFF = "entity2_ftff";
    /**
     * Row total in entryentity1 that the per-period amount fields are derived from, as rate ×
     * djdjsum.
     */
    public static final String ENTITY_1_DJDJSUM = "entity1_djdjsum";
    public static final String TAXSTATE = "taxstate";
    public static final String CLEARPERIOD = "clearperiod";
    public static final String JJKCTAXSTATE = "jjkctaxstate";
    public static final String JJKCCLEARPERIOD = "jjkcclearperiod";
    /**
     * entryentity1 to entryentity3 are filled by showDataToForm, while entryentity4 is only
     * written by showListDataToForm.
     */
    public static final String ENTRYENTITY_1 = "entryentity1";
    public static final String ENTRYENTITY_2 = "entryentity2";
    public static final String ENTRYENTITY_3 = "entryentity3";
    public static final String ENTRYENTITY_4 = "entryentity4";
    /**
     * The three step banner panels and the two split panels between them are shown or hidden
     * together by setPageBannerVisible.
     */
    public static final String FLEXPANELAPSTEP_1 = "flexpanelapstep1";
    public static final String FLEXPANELAPSTEP_2 = "flexpanelapstep2";
    public static final String FLEXPANELAPSTEP_3 = "flexpanelapstep3";
    public static final String SPLIT_1 = "split1";
    public static final String SPLIT_2 = "split2";
    /**
     * Period field prefixes: the period key is the fourth "_" part of the name, so
     * "entity1_rate_p_3".split("_")[3] gives "3", and this is how rate, amount and base fields of
     * one period are matched.
     */
    public static final String ENTITY_1_RATE_P_ = "entity1_rate_p_";
    public static final String ENTITY_1_AMOUNT_P_ = "entity1_amount_p_";
    public static final String ENTITY_1_BASE_P_ = "entity1_base_p_";
    /**
     * Copied from the chosen scheme whenever the scheme is set, and passed to calcData and
     * createOrUpdate.
     */
    public static final String DEDUCTBYCOST = "deductbycost";

    // 步骤菜单集合，统一注册点击监听
    private List<String> menuList = Lists.newArrayList(DJDJ, SJJJKC, JJKC);
    // 收入草稿接口类
    private IncomeDraftService incomeDraftService = new IncomeDraftService();
    // 其他调整草稿接口类
    private QiTaAdjustDraftService qiTaAdjDraftService = new QiTaAdjustDraftService();

    /**
     * Hooks up the toolbar item clicks, clicks on each step menu entry, and before-F7 filtering on
     * org, project, scheme and both allocation-method fields; the after-F7 listener is added for
     * entity2_ftff only.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "toolbaraplist");
        menuList.stream().forEach(s -> addClickListeners(s));
        // Each control is wrapped in Optional, so a key with no control on the form is skipped
        // instead of throwing.
        Optional.ofNullable(this.getControl(ORG)).map(s -> (OrgEdit) s)
            .ifPresent(s -> s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(PROJECT)).map(s -> (BasedataEdit) s)
            .ifPresent(s -> s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(SCHEME)).map(s -> (BasedataEdit) s)
            .ifPresent(s -> s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(ENTITY_1_FTFF)).map(s -> (BasedataEdit) s)
            .ifPresent(s -> s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(ENTITY_2_FTFF)).map(s -> (BasedataEdit) s)
            .ifPresent(s -> s.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.getControl(ENTITY_2_FTFF)).map(s -> (BasedataEdit) s)
            .ifPresent(s -> s.addAfterF7SelectListener(this));
    }

    /**
     * Runs only when the page was opened for a saved draft (getDraft returns null otherwise) and
     * then sets entry editability and column visibility from that draft.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DynamicObject object = getDraft(customParams);
        if (object != null) {
            // Entry grids are editable only while billstatus is "A", the state that
            // checkCalcCondition's message calls temporarily saved; any other status locks all
            // four entries.
            getView().setEnable("A".equals(object.getString("billstatus")), new String[]{ENTRYENTITY_1, ENTRYENTITY_2,
                ENTRYENTITY_3,ENTRYENTITY_4});
            // Uses the swqsytfl value stored on the draft, not the project's current value, so the
            // columns match what was saved.
            String swqsytfl = object.getString(SWQSYTFL);
            setSwytflVisable(swqsytfl);
        }
    }
    /**
     * Chooses which entryentity2 column group is shown: "0" shows qtlx and hides fptzz, "2" does
     * the opposite, and any other value, null included, shows both.
     */
    private void setSwytflVisable(String swqsytfl){
        if("0".equals(swqsytfl)){
            getView().setVisible(Boolean.TRUE, new String[]{"qtlx_group","entity2_qtlx_base","entity2_qtlx_rate","entity2_qtlx_amount"});
            getView().setVisible(Boolean.FALSE, new String[]{"fptzz_group","entity2_fptzz_base","entity2_fptzz_rate","entity2_fptzz_amount"});
        }else if("2".equals(swqsytfl)){
            getView().setVisible(Boolean.FALSE, new String[]{"qtlx_group","entity2_qtlx_base","entity2_qtlx_rate","entity2_qtlx_amount"});
            getView().setVisible(Boolean.TRUE, new String[]{"fptzz_group","entity2_fptzz_base","entity2_fptzz_rate","entity2_fptzz_amount"});
        }else{
            getView().setVisible(Boolean.TRUE, new String[]{"qtlx_group","entity2_qtlx_base","entity2_qtlx_rate","entity2_qtlx_amount"});
            getView().setVisible(Boolean.TRUE, new String[]{"fptzz_group","entity2_fptzz_base","entity2_fptzz_rate","entity2_fptzz_amount"});
        }
    }

    /**
     * Sets up the page in one of three ways (saved draft, workbench add, standalone add), then
     * runs a shared tail that builds the version combo, step banners, cached step, entryentity3
     * combos and visible step panel, in that order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String step = null;
        String djdjmethod = null;
        String jjkcadjust = null;
        List<String> listBanners = null;
        // Defaults that every branch overwrites; the draft branch returns before the shared tail
        // when no draft is found, so they are never used on their own.
        int maxClearPeriods = 0;
        String swqsytfl = "1";
        // 查草稿
        if (customParams.containsKey("mainbillpk")) {
            DynamicObject object = getDraft(customParams);
            if (object == null) {
                // No draft for the given pk: the page is left as created and none of the step
                // setup below runs.
                return;
            }
            getModel().setValue(NUMBER, object.getString("billno"));
            // The stored draft must have org, project and scheme set, because getLong is called on
            // them directly.
            getModel().setValue(ORG, object.getDynamicObject(ORG).getLong("id"));
            getModel().setValue(PROJECT, object.getDynamicObject(PROJECT).getLong("id"));
            getModel().setValue(SCHEME, object.getDynamicObject(SCHEME).getLong("id"));
            getModel().setValue(DEDUCTBYCOST, object.getString(DEDUCTBYCOST));
            getModel().setValue(VERSION, object.getString("version"));
            getModel().setValue(DJDJMETHOD, object.getString("djdjmethod"));
            getModel().setValue(JJKCADJUST, object.getString("jjkcadjust"));
            // djdjmethod and jjkcadjust are read back from the model after being set, so the later
            // calls see the same values as the fields on screen.
            djdjmethod = getModelString(DJDJMETHOD);
            jjkcadjust = getModelString(JJKCADJUST);
            // The saved step list is comma separated and blank pieces are dropped, so
            // "djdj,,jjkc," becomes [djdj, jjkc].
            listBanners = Arrays.stream(object.getString("menulist").split(",")).filter(s -> StringUtil.isNotEmpty(s))
                .collect(Collectors.toList());
            // Restores the step that was in focus when the draft was saved, instead of starting at
            // the first step.
            step = object.getString("focusstep");
            swqsytfl = object.getString("swqsytfl");
            maxClearPeriods = object.getInt("maxclearperiod");
            // needclear false with the draft passed in: entries 1 to 3 are copied from the draft
            // and entryentity4 from its saved rows, with no recalculation.
            calcOrList(false, step, object);
        }
        // 从工作台过来的新增
        else if ((Boolean)customParams.getOrDefault("fromDesk", Boolean.FALSE) && status.equals(OperationStatus.ADDNEW)) {
            getModel().setValue(NUMBER, getNumber(Long.parseLong((String)customParams.get("org"))));
            getModel().setValue(ORG, Long.parseLong((String)customParams.get("org")));
            getModel().setValue(PROJECT, Long.parseLong((String)customParams.get("project")));
            getModel().setValue(SCHEME, Long.parseLong((String)customParams.get("scheme")));
            // deductbycost comes from the scheme record; it is null when there is no scheme
            // parameter or the scheme lookup returns null.
            String deductbycost = Optional.ofNullable((String)customParams.get("scheme"))
                    .map(a -> SchemaDataService.queryScheme(Long.parseLong(a)))
                    .map(a -> a.getString("deductbycost")).orElseGet(() -> null);
            getModel().setValue(DEDUCTBYCOST, deductbycost);
            getModel().setValue(VERSION, customParams.get(VERSION));
            // These come from the model, not from the workbench parameters, which carry no
            // djdjmethod or jjkcadjust.
            djdjmethod = getModelString(DJDJMETHOD);
            jjkcadjust = getModelString(JJKCADJUST);

            // 设置页面显示
            listBanners = qiTaAdjDraftService.getListBanners(djdjmethod, jjkcadjust);
            // With no steps enabled the page still falls back to the jjkc step.
            step = listBanners.size() > 0 ? listBanners.get(0) : "jjkc";
            // The scheme's clearperiod is the number of clearing periods; "0" is used when the
            // scheme lacks it, and Integer.parseInt throws on a non-numeric value.
            String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
            maxClearPeriods = Integer.parseInt(clearperiod);
            swqsytfl = getModelObjString(PROJECT, "swqsytfl");
            // needclear true: entries 1 to 3 are cleared and rebuilt, and entryentity4 is
            // recalculated if the first step is jjkc, otherwise laid out as an empty period ×
            // tax-state grid.
            calcOrList(true, step, null);
        }
        // 独立新增
        else {
            // Standalone add: the org defaults to one the user has permission for on this bill and
            // that is a taxpayer org; the permission item id is passed through as given.
            String appId = this.getView().getFormShowParameter().getAppId();
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(appId, TCEPT_QITA_DRAFT_BILL, "47156aff000000ac");
            List<Long> hasPermOrgList = OrgCheckUtil.hasPermOrgList(hasPermOrgs);
            List<Long> istaxpayers = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(hasPermOrgList).getData();
            // setDefaultOrg picks from the taxpayer list using the request's current org id.
            Long orgId = OrgCheckUtil.setDefaultOrg(this.getView(), (Long)RequestContext.get().getOrgId(), istaxpayers);
            getModel().setValue(NUMBER, getNumber(orgId));
            getModel().setValue(ORG,orgId);
            // The project defaults from the org, and the scheme then defaults from both org and
            // project, so this order matters.
            Long defaultProjectId = incomeDraftService.getDefaultProject(orgId);
            getModel().setValue(PROJECT, defaultProjectId);
            Long defaultSchemeId = incomeDraftService.getDefaultScheme(orgId, defaultProjectId);
            getModel().setValue(SCHEME, defaultSchemeId);

            String deductbycost = Optional.ofNullable(defaultSchemeId)
                    .map(a -> SchemaDataService.queryScheme(a))
                    .map(a -> a.getString("deductbycost")).orElseGet(() -> null);
            getModel().setValue(DEDUCTBYCOST, deductbycost);
            // Version defaults to the first version entry of the chosen scheme, or null when there
            // is no scheme or it has no versions.
            List<ComboItem> comboItems = getVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
            String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
            getModel().setValue(VERSION, version);

            djdjmethod = getModelString(DJDJMETHOD);
            jjkcadjust = getModelString(JJKCADJUST);

            // 设置页面显示
            listBanners = qiTaAdjDraftService.getListBanners(djdjmethod, jjkcadjust);
            step = listBanners.size() > 0 ? listBanners.get(0) : "jjkc";
            String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
            maxClearPeriods = Integer.parseInt(clearperiod);
            swqsytfl = getModelObjString(PROJECT, "swqsytfl");
            calcOrList(true, step, null);
        }
        // The version combo is refilled from the scheme after every branch, so its choices match
        // whatever scheme was set above.
        setVersionComboItemsList((DynamicObject) getModel().getValue("scheme"));
        setPageProperties(step, djdjmethod, jjkcadjust, listBanners);
        // The step must be cached before anything later reads it, such as itemClick or save.
        getPageCache().put(PAGE_CACHE_CURRENT_STEP, step);
        setComboItemsList(maxClearPeriods,swqsytfl);
        switchInnerPage(step);
    }

    /**
     * Returns the saved draft when the page was opened with mainbillpk, loading it by primary key
     * on every call, or null for a new bill.
     */
    private DynamicObject getDraft(Map<String, Object> customParams) {
        Object mainbillpk = customParams.get("mainbillpk");
        if (mainbillpk != null) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(mainbillpk.toString()),
                TCEPT_QITA_DRAFT_BILL);
            return object;
        }
        return null;
    }

    /**
     * 单据编号取编码规则
     */
    private Object getNumber(Long orgId) {
        // The code rule service needs a bill instance, so an empty one of this bill type is
        // created just to read the next number for the org.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCEPT_QITA_DRAFT_BILL);
        String number = CodeRuleServiceHelper.readNumber(TCEPT_QITA_DRAFT_BILL, dynamicObject, String.valueOf(orgId));
        return  number;
    }
    /**
     * 设置页面属性
     */
    private void setPageProperties(String step, String djdjmethod, String jjkcadjust, List<String> listBanners) {
        // 设置步骤栏可见性
        setPageBannerVisible(djdjmethod, jjkcadjust);
        // 设置按钮列表可见性
        setPageButtonVisible(step, listBanners);
        setStepStyle(listBanners, this.getView(), step);
    }

    /**
     * 必填校验
     */
    private boolean checkMustInput(BeforeItemClickEvent evt,List<String> fields){
        // Collects the display names of the given fields whose model value is null and joins them
        // with a full-width comma, for example "Project，Version"; on any hit it shows one error,
        // cancels the click and returns false. Empty strings count as filled.
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        String checkMsg = fields.stream()
                .filter(s ->{
                    Object value = getModel().getValue(s);
                    return value == null;
                })
                .map(s -> properties.get(s).getDisplayName().getLocaleValue())
                .collect(Collectors.joining("，"));
        if (StringUtil.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("%s字段不能为空。", "QiTaAdjustDraftFormPlugin_0", "taxc-tcept", new Object[0]), checkMsg));
            evt.setCancel(true);
            return false;
        }
        return true;
    }


    /**
     * 重新取数的前置校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only operations coming from an AbstractOperate are checked; for recalc the operation is
        // cancelled when checkCalcCondition fails.
        super.beforeDoOperation(args);
        // 对“重新取数”按钮的操作前置校验
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (RECALC.equals(operateKey) && !checkCalcCondition()) {
            args.setCancel(true);
        }
    }

    /**
     * A new bill (no mainbillpk) always passes; a saved draft passes only with billstatus "A".
     */
    private boolean checkCalcCondition() {
        DynamicObject draft = getDraft(getView().getFormShowParameter().getCustomParams());
        if (draft != null && !"A".equals(draft.getString("billstatus"))) {
            getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。", "QiTaAdjustDraftFormPlugin_9", "taxc-tcept", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Recalc reloads data whenever the operation reaches this event, even if its result failed;
     * reset and save act only on a successful result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case RECALC:
                recalc();
                break;
            default:
                break;
        }
        if (afterDoOperationEventArgs.getOperationResult() != null
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Reset rebuilds the page from the current header: step back to the first banner,
            // entries cleared, entryentity4 recalculated or laid out again, and entryentity3
            // combos refreshed.
            if ("reset".equals(operateKey)) {
                String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
                int maxClearPeriods = Integer.parseInt(clearperiod);
                String swqsytfl = getModelObjString(PROJECT, "swqsytfl");
                String djdjmethod = getModelString(DJDJMETHOD);
                String jjkcadjust = getModelString(JJKCADJUST);
                List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod, jjkcadjust);
                String step = listBanners.size() > 0 ? listBanners.get(0) : "jjkc";
                getPageCache().put(PAGE_CACHE_CURRENT_STEP, step);
                setPageProperties(step, djdjmethod, jjkcadjust, listBanners);
                calcOrList(true, step, null);
                switchInnerPage(step);
                setComboItemsList(maxClearPeriods,swqsytfl);
                getView()
                    .showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "QiTaAdjustDraftFormPlugin_11", "taxc-tcept", new Object[0]));
            } else if ("save".equals(operateKey)) {
                String number = getModelString(NUMBER);
                Long orgId = getModelObjLongId(ORG);
                Long projectId = getModelObjLongId(PROJECT);
                Long schemeId = getModelObjLongId(SCHEME);
                String version = getModelString(VERSION);
                String deductbycost = getModelString(DEDUCTBYCOST);
                String swqsytfl = getModelObjString(PROJECT, "swqsytfl");
                String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
                int maxClearPeriods = Integer.parseInt(clearperiod);
                String djdjmethod = getModelString(DJDJMETHOD);
                String jjkcadjust = getModelString(JJKCADJUST);
                String step = getPageCache().get(PAGE_CACHE_CURRENT_STEP);

                DynamicObjectCollection entity1 = getModel().getEntryEntity(ENTRYENTITY_1);
                DynamicObjectCollection entity2 = getModel().getEntryEntity(ENTRYENTITY_2);
                DynamicObjectCollection entity3 = getModel().getEntryEntity(ENTRYENTITY_3);
                DynamicObjectCollection entity4 = getModel().getEntryEntity(ENTRYENTITY_4);

                OperationResult operationResult = qiTaAdjDraftService.createOrUpdate(number, orgId, projectId, schemeId,
                    version,swqsytfl,deductbycost,maxClearPeriods, step, djdjmethod, jjkcadjust, entity1, entity2, entity3, entity4);
                if (operationResult.isSuccess()) {
                    // When the result carries bill numbers, the one stored under key "0" replaces
                    // the number on screen.
                    Map<Object, String> billNos = operationResult.getBillNos();
                    if (billNos != null && billNos.size() > 0) {
                        getModel().setValue(NUMBER, billNos.get("0"));
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QiTaAdjustDraftFormPlugin_4", "taxc-tcept", new Object[0]));
                    // After a successful save the header fields are locked, so the saved key of
                    // org, project, scheme and version cannot be edited on the page.
                    getView().setEnable(false, new String[]{ORG, PROJECT, SCHEME, VERSION, DJDJMETHOD, JJKCADJUST,DEDUCTBYCOST});
                } else {
                    getView().showErrorNotification(operationResult.getMessage());
                }
            }
        }
    }

    /**
     * 页面上所有的界面重新计算生成一遍
     */
    private void recalc() {
        // Reloads each enabled step with needclear false, keeping entries 1 to 3 as they are; djdj
        // then lays entryentity4 out as an empty grid, and jjkc, run second, fills it from
        // calcData, so with both enabled the calculated rows are what remain.
        String djdjmethod = getModelString(DJDJMETHOD);
        String jjkcadjust = getModelString(JJKCADJUST);
        List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod, jjkcadjust);
        if (listBanners.contains(DJDJ)) {
            calcOrList(false,DJDJ,null);
        }
        if (listBanners.contains(JJKC)) {
            calcOrList(false,JJKC,null);
        }
        getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "QiTaAdjustDraftFormPlugin_10", "taxc-tcept", new Object[0]));
    }

    /**
     * 值变化处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Shared handler for header cascades and in-row figure calculations; rowIndex comes from
        // the first change, and header values are read once at the start and reused by the
        // branches below.
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Long orgId = getModelObjLongId(ORG);
        Long projectId = getModelObjLongId(PROJECT);
        Long schemeId = getModelObjLongId(SCHEME);
        String version = getModelString(VERSION);
        String djdjmethod = getModelString(DJDJMETHOD);
        String jjkcadjust = getModelString(JJKCADJUST);
        String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
        getModelObjString(PROJECT,"swqsytfl");
        int maxClearPeriod = Integer.parseInt(clearperiod);
        // 处理联动
        if (DJDJMETHOD.equals(name) || JJKCADJUST.equals(name)) {
            List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod, jjkcadjust);
            if (listBanners.size() > 0) {
                String currentStep = listBanners.get(0);
                setPageProperties(currentStep, djdjmethod, jjkcadjust, listBanners);
                getPageCache().put("pageCacheCurrentStep", currentStep);
                switchInnerPage(currentStep);
            } else {
                getView().setVisible(false, new String[]{FORWARD_KEY, NEXT_KEY});
            }
        }

        // Org, project and scheme form a chain: a new org picks the default project, and a new
        // project picks the default scheme for org and project.
        if (ORG.equals(name)) {
            Long defaultProjectId = incomeDraftService.getDefaultProject(orgId);
            getModel().setValue(PROJECT, defaultProjectId);
        }

        if (PROJECT.equals(name)) {
            Long defaultSchemeId = incomeDraftService.getDefaultScheme(orgId, projectId);
            getModel().setValue(SCHEME, defaultSchemeId);
        }
        // A new scheme selects its first version, refills the version combo and copies the
        // scheme's deductbycost.
        if (SCHEME.equals(name)) {
            List<ComboItem> comboItems = getVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
            getModel().setValue(VERSION, comboItems.isEmpty() ? null : comboItems.get(0).getValue());
            setVersionComboItemsList((DynamicObject) getModel().getValue("scheme"));

            Long defaultSchemeId = getModelObjLongId(SCHEME);
            String deductbycost = Optional.ofNullable(defaultSchemeId)
                    .map(a -> SchemaDataService.queryScheme(a))
                    .map(a -> a.getString("deductbycost")).orElseGet(() -> null);
            getModel().setValue(DEDUCTBYCOST, deductbycost);
        }
        // Any header change resets the page: the entryentity3 combos are refreshed, the step goes
        // back to the first banner, the entries are cleared and recalculated, and entryentity2 is
        // laid out again with one row per clearing period.
        if (ORG.equals(name) || PROJECT.equals(name) || SCHEME.equals(name) || VERSION.equals(name) || DEDUCTBYCOST.equals(name) ) {
            int innerMaxClearPeriod = Integer.parseInt(getModelObjStringWithDefault(SCHEME, "clearperiod", "0"));
            String innerSwqsytfl = getModelObjString(PROJECT,"swqsytfl");
            setComboItemsList(innerMaxClearPeriod,innerSwqsytfl);
            List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod, jjkcadjust);
            String currentStep = listBanners.size() > 0 ? listBanners.get(0) : "jjkc";
            getPageCache().put("pageCacheCurrentStep", currentStep);
            setPageProperties(currentStep, djdjmethod, jjkcadjust, listBanners);
            calcOrList(true, currentStep, null);
            switchInnerPage(currentStep);
            initEntity2(orgId, projectId, schemeId, version, innerMaxClearPeriod,innerSwqsytfl);
        }
        // 处理联动
        if (ENTITY_1_FTFF.equals(name)) {
            BigDecimal djdjsum = (BigDecimal)getModel().getValue(ENTITY_1_DJDJSUM, rowIndex);
            setDefaultDisPlayList1(rowIndex, orgId, projectId, schemeId, version, djdjsum, maxClearPeriod);
        }
        // 按分期比例、金额计算逻辑处理
        if (name.startsWith("entity1_base_p")) {
            String[] split = name.split("_");
            String currentKey = split[3];
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_1, rowIndex);
            BigDecimal newBase = Optional.ofNullable((BigDecimal)e.getChangeSet()[0].getNewValue())
                .orElseGet(() -> BigDecimal.ZERO);
            // 先求除当前单元格外所有比例基数之和，再加上新值得到基数合计
            BigDecimal sumNoCurrentBase = rowEntity.getDataEntityType().getProperties().stream()
                .filter(s -> !s.getName().equals(name)).filter(s -> s.getName().startsWith("entity1_base_p"))
                .map(s -> (BigDecimal)getModel().getValue(s.getName(), rowIndex)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The base total is every other entity1_base_p field in the row plus the new value
            // from the change set.
            BigDecimal sum = sumNoCurrentBase.add(newBase);
            BigDecimal djdjsum = rowEntity.getBigDecimal(ENTITY_1_DJDJSUM);
            // 按分期比例、金额计算逻辑处理
            List<String> visibleEntity1List = qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriod);
            // The visible fields are grouped by the period key in the fourth "_" part of their
            // name, so each visible period is recalculated once.
            Map<String, List<String>> map = visibleEntity1List.stream().collect(Collectors.groupingBy(s -> s.split("_")[3]));
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();
                if (currentKey.equals(key)) {
                    BigDecimal divide = BigDecimal.ZERO.compareTo(sum) == 0 ? BigDecimal.ZERO
                        : newBase.divide(sum, 4, RoundingMode.HALF_UP);
                    getModel().setValue(ENTITY_1_RATE_P_ + currentKey, divide, rowIndex);
                    getModel().setValue(ENTITY_1_AMOUNT_P_ + currentKey, divide.multiply(djdjsum).setScale(2, RoundingMode.HALF_UP), rowIndex);
                } else {
                    // The other periods are recalculated too, because their share changes when the
                    // total changes even though their own base did not.
                    BigDecimal base = rowEntity.getBigDecimal(ENTITY_1_BASE_P_ + key);
                    BigDecimal divide = BigDecimal.ZERO.compareTo(sum) == 0 ? BigDecimal.ZERO : base.divide(sum, 4, RoundingMode.HALF_UP);
                    getModel().setValue(ENTITY_1_RATE_P_ + key, divide, rowIndex);
                    getModel().setValue(ENTITY_1_AMOUNT_P_ + key, divide.multiply(djdjsum).setScale(2, RoundingMode.HALF_UP), rowIndex);
                }
            }
        }

        // Choosing an entryentity2 method only warns when its split rates do not cover every
        // clearing period; the value is kept and the row is still filled.
        if (ENTITY_2_FTFF.equals(name)) {
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (!checkMatchPeriod(maxClearPeriod, newValue, orgId, projectId, schemeId, version)) {
                getView().showTipNotification(ResManager.loadKDString("该“成本分摊方法”未维护所有分期的分摊比例，请更换“成本分摊方法”。",
                    "QiTaAdjustDraftFormPlugin_8", "taxc-tcept", new Object[0]));
            }
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_2, rowIndex);
            DynamicObjectCollection entity1 = getModel().getEntryEntity(ENTRYENTITY_1);
            // 给分录赋值找比例
            qiTaAdjDraftService.loadEntity2ByEachRow(orgId, projectId, schemeId, version, rowEntity, entity1);
            this.getView().updateView(ENTRYENTITY_2);
        }

        // 处理联动
        if (name.matches("entity2_\\w+_base")) {
            String[] split = name.split("_");
            String currentKey = split[1];
            DynamicObjectCollection entity1 = getModel().getEntryEntity(ENTRYENTITY_1);
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_2, rowIndex);
            BigDecimal newBase = Optional.ofNullable((BigDecimal)e.getChangeSet()[0].getNewValue())
                .orElseGet(() -> BigDecimal.ZERO);
            // 先求除当前单元格外所有比例基数之和，再加上新值
            BigDecimal sumNoCurrentBase =
                rowEntity.getDataEntityType().getProperties().stream().filter(s -> !s.getName().equals(name))
                    .filter(s -> s.getName().matches("entity2_\\w+_base"))
                    .map(s -> (BigDecimal)getModel().getValue(s.getName(), rowIndex)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: bases ptzz 50, fptzz 0, qtlx 50, fqsyt 0 give a sum of 100 and rates
            // 0.5000, 0, 0.5000, 0; with a period amount of 2000 the amounts are 1000.00, 0.00,
            // 1000.00, 0.00.
            BigDecimal sum = sumNoCurrentBase.add(newBase);

            // 按分期比例、金额计算逻辑处理
            DataEntityPropertyCollection properties = rowEntity.getDataEntityType().getProperties();
            Map<String, List<String>> map =
                properties.stream().filter(s -> s.getName().contains("ptzz") || s.getName().contains("fptzz") || s.getName().contains("qtlx") || s.getName().contains("fqsyt"))
                    .map(s -> s.getName()).collect(Collectors.groupingBy(s -> s.split("_")[1]));
            String period = rowEntity.getString("period");
            // The amount being split is looked up by the row's method id and period, using the
            // period mapping built from entryentity1.
            BigDecimal amount =
                qiTaAdjDraftService.getfqjAmount(rowEntity.getLong(ENTITY_2_FTFF + ".id"), period, qiTaAdjDraftService.getSpiltPeriodMapping(entity1));
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();
                if (currentKey.equals(key)) {
                    BigDecimal divide = BigDecimal.ZERO.compareTo(sum) == 0 ? BigDecimal.ZERO
                        : newBase.divide(sum, 4, RoundingMode.HALF_UP);
                    getModel().setValue("entity2_" + key + "_rate", divide, rowIndex);
                    getModel().setValue("entity2_" + key + "_amount", divide.multiply(amount).setScale(2, RoundingMode.HALF_UP), rowIndex);
                } else {
                    BigDecimal divide = BigDecimal.ZERO.compareTo(sum) == 0 ? BigDecimal.ZERO
                        : rowEntity.getBigDecimal("entity2_" + key + "_base").divide(sum, 4, RoundingMode.HALF_UP);
                    getModel().setValue("entity2_" + key + "_rate", divide, rowIndex);
                    getModel().setValue("entity2_" + key + "_amount", divide.multiply(amount).setScale(2, RoundingMode.HALF_UP), rowIndex);
                }
            }
        }

        // A new djdjsum keeps the stored rates and recomputes each visible amount as rate ×
        // djdjsum, so a rate of 0.3 with a total of 2000 gives 600.00.
        if (ENTITY_1_DJDJSUM.equals(name)) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_1, rowIndex);
            BigDecimal djdjsum = Optional.ofNullable((BigDecimal)e.getChangeSet()[0].getNewValue())
                .orElseGet(() -> BigDecimal.ZERO);
            List<String> visibleEntity1List = qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriod);
            Map<String, List<String>> map = visibleEntity1List.stream().collect(Collectors.groupingBy(s -> s.split("_")[3]));
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();
                BigDecimal rate = rowEntity.getBigDecimal(ENTITY_1_RATE_P_ + key);
                getModel().setValue(ENTITY_1_AMOUNT_P_ + key, rate.multiply(djdjsum).setScale(2, RoundingMode.HALF_UP), rowIndex);
            }
        }
        // 处理联动
        if (name.contains(ENTITY_1_AMOUNT_P_)) {
            BigDecimal amount = Optional.ofNullable((BigDecimal)e.getChangeSet()[0].getNewValue())
                .orElseGet(() -> BigDecimal.ZERO);
            String period = name.split("_")[3];
            // Period keys are zero-padded to match the period values written by initEntity2, so
            // "3" becomes "03"; if no row has that period, nothing is changed.
            String clearperiodStr = String.format("%02d", Integer.parseInt(period));
            // 按分期号找到对应的分录行
            Optional<DynamicObject> rowOptional =
                getModel().getEntryEntity(ENTRYENTITY_2).stream().filter(s -> s.getString("period").equals(clearperiodStr)).findFirst();
            if (rowOptional.isPresent()) {
                DynamicObject row = rowOptional.get();
                // Values are set on the row object directly, so the updateView call below is what
                // brings them onto the screen.
                row.set("entity2_ptzz_amount", row.getBigDecimal("entity2_ptzz_rate").multiply(amount).setScale(2, RoundingMode.HALF_UP));
                row.set("entity2_fptzz_amount", row.getBigDecimal("entity2_fptzz_rate").multiply(amount).setScale(2, RoundingMode.HALF_UP));
                row.set("entity2_qtlx_amount", row.getBigDecimal("entity2_qtlx_rate").multiply(amount).setScale(2, RoundingMode.HALF_UP));
                row.set("entity2_fqsyt_amount", row.getBigDecimal("entity2_fqsyt_rate").multiply(amount).setScale(2, RoundingMode.HALF_UP));
                this.getView().updateView(ENTRYENTITY_2);
            }
        }
    }

    /**
     * Rebuilds entryentity2 with one row per clearing period, numbered "01", "02", and so on;
     * three periods give rows 01, 02, 03. With zero or fewer periods the existing rows are left
     * untouched.
     */
    private void initEntity2(Long orgId, Long projectId, Long schemeId, String version, int maxClearPeriods,String swqsytfl) {
        if (maxClearPeriods <= 0) {
            return;
        }
        getModel().deleteEntryData(ENTRYENTITY_2);
        int[] rows = getModel().batchCreateNewEntryRow(ENTRYENTITY_2, maxClearPeriods);
        for (int index : rows) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_2, index);
            // Row indexes start at 0 after the delete, so index + 1 is the period number.
            rowEntity.set("period", String.format("%02d", index + 1));
        }
        setSwytflVisable(swqsytfl);
        this.getView().updateView(ENTRYENTITY_2);
    }

    /**
     * 判断分摊方法维护的分期数与清算分期数量是否一致
     */
    private boolean checkMatchPeriod(int maxClearPeriod, DynamicObject method, Long orgId, Long projectId,
        Long schemeId, String version) {
        // No method chosen counts as a match, and a missing cost-split draft counts as a mismatch;
        // otherwise the distinct clearterm1 values of rows using this method must equal the number
        // of clearing periods. For example, with 3 periods and terms 01, 02, 02 the count is 2 and
        // the check fails.
        if (method == null) {
            return true;
        }
        DynamicObject object = CostSplitDraftService.getDraftDataByUniKey(orgId, projectId, schemeId, version);
        if (object == null) {
            return false;
        }
        DynamicObjectCollection entryentity1 = object.getDynamicObjectCollection("entryentity1");
        long count = entryentity1.stream()
            .filter(s -> s.getDynamicObject("costsplitmethod1").getLong("id") == method.getLong("id"))
            .map(s -> s.getString("clearterm1")).distinct().count();
        return maxClearPeriod == count;
    }

    /**
     * 保存或者菜单栏切页前的校验
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Validates before the toolbar or step item acts; a cancelled event stops the step change,
        // save, reset or recalc from running.
        String operationKey = evt.getItemKey();
        String step = this.getPageCache().get(PAGE_CACHE_CURRENT_STEP);
        String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
        int maxClearPeriods = Integer.parseInt(clearperiod);

        List<String> checkFields = Lists.newArrayList(ORG,PROJECT,SCHEME,VERSION,DJDJMETHOD,JJKCADJUST);
        //下一步时，校验地价抵减明细数与合计数是否相等，以及手工调整事项是否有空值或重复
        if (NEXT_KEY.equals(operationKey)) {
            if (!checkMustInput(evt,checkFields)){
                return;
            }
            // On djdj the visible period amount fields are summed and compared with djdjsum of row
            // 0; the check is skipped when djdjsum is null, and compareTo ignores scale, so 100.00
            // equals 100.
            if (DJDJ.equals(step)) {
                List<String> visibleEntity1List = qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriods);
                BigDecimal sum = visibleEntity1List.stream().filter(s -> s.startsWith("entity1_amount_p_"))
                    .map(s -> (BigDecimal)getModel().getValue(s)).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal djdjsum = (BigDecimal)getModel().getValue(ENTITY_1_DJDJSUM, 0);
                if (djdjsum != null && sum.compareTo(djdjsum) != 0) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("地价抵减销项调整中明细数和合计数不相等，请修改。", "QiTaAdjustDraftFormPlugin_1",
                            "taxc-tcept", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            if (SJJJKC.equals(step)) {
                DynamicObjectCollection entity3 = getModel().getEntryEntity(ENTRYENTITY_3);
                // Every property of every entryentity3 row must be non-null; the blanks are
                // gathered per row seq into one message with a line per row.
                if (!CollectionUtils.isEmpty(entity3)){
                    DynamicObject object = entity3.get(0);
                    // A HashMap is used, so the rows in the message are not listed in any set
                    // order.
                    Map<String, List<String>> map = new HashMap<>(16);
                    DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
                    entity3.stream().forEach(e -> properties.stream().forEach(p -> {
                        if (e.get(p.getName()) == null) {
                            List<String> list = map.computeIfAbsent(e.getString("seq"), k -> new ArrayList<>());
                            list.add(p.getDisplayName().getLocaleValue());
                        }
                    }));
                    if (!map.isEmpty()) {
                        String msg = map.entrySet().stream().map(s -> String.format(ResManager.loadKDString("第%1$s行“%2$s”不能为空。",
                            "QiTaAdjustDraftFormPlugin_6", "taxc-tcept", new Object[0]), s.getKey(), s.getValue())).collect(Collectors.joining("\n"));
                        this.getView().showErrorNotification(msg);
                        evt.setCancel(true);
                        return;
                    }
                }

                if (!CollectionUtils.isEmpty(entity3)){
                    // Rows are grouped by the text of items, clearperiod and taxstate joined
                    // together, and any group of two or more blocks the next step.
                    Map<String, List<DynamicObject>> collect = entity3.stream()
                            .collect(Collectors.groupingBy(s -> s.getString("items") + s.getString("clearperiod") + s.getString("taxstate")));
                    boolean anyMatch = collect.entrySet().stream().anyMatch(s -> s.getValue().size() > 1);
                    if (anyMatch) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "“手工调整事项”中存在“调整事项”、“清算分期”和“税务业态”均相同的多条数据，请删除重复数据后再保存。",
                                "QiTaAdjustDraftFormPlugin_2", "taxc-tcept", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

            }

        }
        //保存的时候必填校验；新增时要根据编号、组织、地产项目、方案及方案版本号检查是否唯一，修改时不判断。
        if (SAVE.equals(operationKey)) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (!checkMustInput(evt,checkFields)){
                return;
            }

            // The uniqueness check runs only for a new bill; an existing draft being edited is not
            // checked.
            if(status == OperationStatus.ADDNEW
                &&qiTaAdjDraftService.isExists(getModelString(NUMBER),getModelObjLongId(ORG),getModelObjLongId(PROJECT),getModelObjLongId(SCHEME),getModelString(VERSION))){
                evt.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("已经存在相同组织、房地产项目、方案及方案版本号的数据，请检查。",
                                    "QiTaAdjustDraftFormPlugin_3", "taxc-tcept", new Object[0]));
                return;
            }

        }

        // Reset and recalc need only the required header fields; the bill-status condition for
        // recalc is enforced later in beforeDoOperation.
        if(RESET.equals(operationKey) || RECALC.equals(operationKey) ) {
            //重置底稿和重新取数的时候必填校验
            if (!checkMustInput(evt, checkFields)) {
                return;
            }
        }

    }

    /**
     * 下一步点击、上一步点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Moves between the steps from the service's step list; it runs only for clicks that
        // beforeItemClick did not cancel, and the new step is cached before the page is redrawn.
        String itemKey = evt.getItemKey();
        String currentStep = this.getPageCache().get(PAGE_CACHE_CURRENT_STEP);
        // 点击下一步或上一步
        if (itemKey.equals(NEXT_KEY) || itemKey.equals(FORWARD_KEY)) {
            String djdjmethod = getModelString(DJDJMETHOD);
            String jjkcadjust = getModelString(JJKCADJUST);
            List<String> listBanners = qiTaAdjDraftService.getListBanners(djdjmethod, jjkcadjust);
            String toStep = itemKey.equals(NEXT_KEY) ? qiTaAdjDraftService.getNextPageStep(listBanners, currentStep)
                : qiTaAdjDraftService.getPreviousPageStep(listBanners, currentStep);
            getPageCache().put("pageCacheCurrentStep", toStep);

            //下一步进入 jjkc 页面时重新取数
            if(itemKey.equals(NEXT_KEY) && JJKC.equals(toStep)) {
                calcOrList(false,toStep,null);
            }
            setPageProperties(toStep, djdjmethod, jjkcadjust, listBanners);
            switchInnerPage(toStep);
        }
    }

    /**
     * 请求取数生成数据给界面赋默认值
     */
    private void calcOrList(boolean needclear,String step,DynamicObject existsObject){
        // Chooses the data source for entryentity4: the saved draft when one is given, a fresh
        // calcData call when the step is jjkc, and otherwise none, which makes showListDataToForm
        // lay out an empty grid.
        Long orgId = getModelObjLongId(ORG);
        Long projectId = getModelObjLongId(PROJECT);
        Long schemeId = getModelObjLongId(SCHEME);
        String version = getModelString(VERSION);
        String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
        int maxClearPeriods = Integer.parseInt(clearperiod);
        String swqsytfl = getModelObjString(PROJECT, "swqsytfl");
        String deductbycost = getModelString(DEDUCTBYCOST);
        DynamicObjectCollection entryentity3 = getModel().getEntryEntity(ENTRYENTITY_3);
        if (existsObject != null){
            DynamicObjectCollection objects = existsObject.getDynamicObjectCollection(ENTRYENTITY_4);
            // The saved rows are turned into JSON and back into a list of maps, so they have the
            // same shape as calcData's result and go through the same fill code.
            List<Map<String, Object>> calcListDatas = (List<Map<String, Object>>)SerializationUtils
                    .fromJsonString(SerializationUtils.toJsonString(objects), List.class);
            initData(needclear,existsObject,calcListDatas,maxClearPeriods,swqsytfl);
        }else if (JJKC.equals(step)) {
            List<Map<String, Object>> list = qiTaAdjDraftService.calcData(orgId, projectId,schemeId,version,swqsytfl,deductbycost,
                    entryentity3);
            initData(needclear,null,list,maxClearPeriods,swqsytfl);
        }else{
            initData(needclear,null,null,maxClearPeriods,swqsytfl);
        }
    }

    /**
     * Visibility is set first, then entries 1 to 3 are cleared or copied, and last entryentity4 is
     * filled.
     */
    private void initData(boolean needclear,DynamicObject existsObject,List<Map<String, Object>> list,int maxClearPeriods,String swqsytfl){
        setEntryFieldVisible(maxClearPeriods,swqsytfl);
        for (String str : new String[] {ENTRYENTITY_1,ENTRYENTITY_2,ENTRYENTITY_3}) {
            showDataToForm(needclear,existsObject,str);
        }
        showListDataToForm(list, maxClearPeriods, swqsytfl);
    }

    /**
     * 按清算分期数隐藏不用的分期字段
     */
    private void setEntryFieldVisible(int maxClearPeriods,String swqsytfl) {
        // Each entryentity1 group and period field is shown only if it is in the service's visible
        // list for the given number of clearing periods.
        qiTaAdjDraftService.getEntity1GroupList().stream().forEach(
            s -> getView().setVisible(qiTaAdjDraftService.getVisibleEntity1GroupList(maxClearPeriods).contains(s),s));
        qiTaAdjDraftService.getEntity1List().stream().forEach(
            s -> getView().setVisible(qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriods).contains(s), s));
    }

    /**
     * With data, each map becomes one entryentity4 row with the listed fields copied, and a
     * missing key sets null. Without data, one row is made for each clearing period and tax state,
     * period by period; 2 periods and 3 tax states give 6 rows.
     */
    private void showListDataToForm(List<Map<String, Object>> list, int maxClearPeriods,String swqsytfl) {
        getModel().deleteEntryData(ENTRYENTITY_4);
        if (list != null && list.size() > 0) {
            for (Map<String, Object> map : list) {
                int index = getModel().createNewEntryRow(ENTRYENTITY_4);
                getModel().setValue(JJKCCLEARPERIOD, map.get(JJKCCLEARPERIOD), index);
                getModel().setValue(JJKCTAXSTATE, map.get(JJKCTAXSTATE), index);

                getModel().setValue("tdcb", map.get("tdcb"), index);
                getModel().setValue("fdcdevcb", map.get("fdcdevcb"), index);
                getModel().setValue("sgtzsxamount", map.get("sgtzsxamount"), index);
                getModel().setValue("tzhfdcdevfybase", map.get("tzhfdcdevfybase"), index);
                getModel().setValue("cwfy", map.get("cwfy"), index);
                getModel().setValue("qtfdcdevfy", map.get("qtfdcdevfy"), index);
                getModel().setValue("fdcdevfy", map.get("fdcdevfy"), index);
                getModel().setValue("tzhqtkcbase", map.get("tzhqtkcbase"), index);
                getModel().setValue("qtkcxm", map.get("qtkcxm"), index);
            }
        } else {
            List<ComboItem> taxStateItems = QiTaAdjustDraftService.getComboItem(swqsytfl);
            List<ComboItem> clearPeriodItems = ClearPeriodEnum.getClearPeriodsWithCount(maxClearPeriods);
            getModel().deleteEntryData(ENTRYENTITY_4);
            for (ComboItem clearPeriod : clearPeriodItems) {
                for (ComboItem taxState : taxStateItems) {
                    int index = getModel().createNewEntryRow(ENTRYENTITY_4);
                    String clearPeriodCode = clearPeriod.getValue();
                    String taxStateCode = taxState.getValue();
                    getModel().setValue(JJKCCLEARPERIOD, clearPeriodCode, index);
                    getModel().setValue(JJKCTAXSTATE, taxStateCode, index);
                }
            }
        }
        this.getView().updateView(ENTRYENTITY_4);
    }

    /**
     * With needclear, entryentity2 is laid out again by period and the other entries are emptied
     * and given one blank row at index 0. Without needclear and with no source object, nothing
     * changes; otherwise the source's rows are copied in.
     */
    private void showDataToForm(boolean needclear,DynamicObject object, String entryentity) {
        if (needclear) {
            if (ENTRYENTITY_2.equals(entryentity)) {
                Long orgId = getModelObjLongId(ORG);
                Long projectId = getModelObjLongId(PROJECT);
                Long schemeId = getModelObjLongId(SCHEME);
                String version = getModelString(VERSION);
                String clearperiod = getModelObjStringWithDefault(SCHEME, "clearperiod", "0");
                int maxClearPeriods = Integer.parseInt(clearperiod);
                String innerSwqsytfl = getModelObjString(PROJECT,"swqsytfl");
                initEntity2(orgId, projectId, schemeId, version, maxClearPeriods,innerSwqsytfl);
            } else {
                getModel().deleteEntryData(entryentity);

                getModel().insertEntryRow(entryentity, 0);
            }
            return;
        }
        if (object == null){
            return;
        }
        if (ENTRYENTITY_2.equals(entryentity)) {
            // Saved entryentity2 rows are sorted by their zero-padded period text, so "10" comes
            // after "09".
            DynamicObjectCollection list = object
                .getDynamicObjectCollection(entryentity).stream().sorted(Comparator.comparing(s -> s.getString("period")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
            getModel().deleteEntryData(entryentity);
            for (DynamicObject oo : list) {
                int index = getModel().createNewEntryRow(entryentity);
                getModel().setValue(ENTITY_2_FTFF, oo.get(ENTITY_2_FTFF), index);
                getModel().setValue("period", oo.get("period"), index);
                getModel().setValue("entity2_ptzz_base", oo.get("entity2_ptzz_base"), index);
                getModel().setValue("entity2_ptzz_rate", oo.get("entity2_ptzz_rate"), index);
                getModel().setValue("entity2_ptzz_amount", oo.get("entity2_ptzz_amount"), index);
                getModel().setValue("entity2_fptzz_base", oo.get("entity2_fptzz_base"), index);
                getModel().setValue("entity2_fptzz_rate", oo.get("entity2_fptzz_rate"), index);
                getModel().setValue("entity2_fptzz_amount", oo.get("entity2_fptzz_amount"), index);
                getModel().setValue("entity2_qtlx_base", oo.get("entity2_qtlx_base"), index);
                getModel().setValue("entity2_qtlx_rate", oo.get("entity2_qtlx_rate"), index);
                getModel().setValue("entity2_qtlx_amount", oo.get("entity2_qtlx_amount"), index);
                getModel().setValue("entity2_fqsyt_base", oo.get("entity2_fqsyt_base"), index);
                getModel().setValue("entity2_fqsyt_rate", oo.get("entity2_fqsyt_rate"), index);
                getModel().setValue("entity2_fqsyt_amount", oo.get("entity2_fqsyt_amount"), index);
            }
        } else if (ENTRYENTITY_1.equals(entryentity) || ENTRYENTITY_3.equals(entryentity)) {
            // entryentity1 and entryentity3 are copied property by property, only for names the
            // saved row also has.
            DynamicObjectCollection list = object.getDynamicObjectCollection(entryentity);
            getModel().deleteEntryData(entryentity);
            for (DynamicObject dynamicObject : list) {
                int index = getModel().createNewEntryRow(entryentity);
                DynamicObject rowEntity = getModel().getEntryRowEntity(entryentity, index);
                DataEntityPropertyCollection properties = rowEntity.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (dynamicObject.getDataEntityType().getProperties().containsKey(property.getName())) {
                        // Each field is set on its own, so one value the model rejects leaves only
                        // that field empty and the rest of the row is still copied.
                        try {
                            getModel().setValue(property.getName(), dynamicObject.get(property.getName()), index);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            this.getView().updateView(entryentity);
        }
    }

    /**
     * 基础资料过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Limits the F7 lists to records matching the header already chosen: projects by org,
        // schemes by org and project, allocation methods by org.
        String name = evt.getProperty().getName();
        // 地产项目过滤企业，用当前页面选中的企业过滤一下
        if (PROJECT.equals(name)) {
            // Without an org no filter is added to the project list.
            DynamicObject org = (DynamicObject)getModel().getValue(ORG);
            if (org == null) {
                return;
            }
            long orgid = org.getLong("id");
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Projects must belong to the org, have status "C", be in group number "001" and be
            // enabled, and the tree on the left is limited to the "001" group as well.
            QFilter orgFilter = new QFilter("taxorg", "=", orgid);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter groupFilter = new QFilter("group.number", "=", "001");
            QFilter enableFilter = new QFilter("enable", "=", "1");

            listShowParameter.getListFilterParameter().setFilter(orgFilter.and(statusFilter).and(groupFilter).and(enableFilter));
            List<QFilter> qFilters = listShowParameter.getTreeFilterParameter().getQFilters();
            qFilters.add(new QFilter("number", "in", "001"));
        }
        // 方案按当前组织和地产项目过滤
        if (SCHEME.equals(name)) {
            Long orgid = getModelObjLongId(ORG);
            Long projectId = getModelObjLongId(PROJECT);

            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Single ids are passed to "in" filters, so the list holds only schemes of exactly
            // this org and project.
            QFilter orgFilter = new QFilter("org", "in", orgid);
            QFilter projectFilter = new QFilter("project", "in", projectId);
            listShowParameter.getListFilterParameter().setFilter(orgFilter.and(projectFilter));
        }
        // 分摊方法按组织过滤
        if(ENTITY_1_FTFF.equals(name) || ENTITY_2_FTFF.equals(name)){
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            Long orgid = getModelObjLongId(ORG);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("tcept_cost_allo_meth", orgid);
            listShowParameter.getListFilterParameter().setFilter(baseDataFilter);
        }
    }

    /**
     * No action after an F7 selection; the chosen method is handled in propertyChanged when the
     * field value changes.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    /**
     * 对税务业态和清算分期进行枚举
     */
    private void setComboItemsList(int maxClearPeriods,String swqsytfl) {
        // Fills the taxstate and clearperiod combos of entryentity3, whose values are also checked
        // for duplicate rows in beforeItemClick.
        ComboEdit taxstateComboEdit = (ComboEdit)this.getView().getControl(TAXSTATE);
        taxstateComboEdit.setComboItems(TaxStateEnum.getComboItem(swqsytfl,false));
        ComboEdit clearperiodComboEdit = (ComboEdit)this.getView().getControl(CLEARPERIOD);
        clearperiodComboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(maxClearPeriods));
    }

    /**
     * 给地价地块抵减项调整赋默认值，根据地价地块的分摊方法匹配给出比例
     */
    private void setDefaultDisPlayList1(int rowIndex, Long orgId, Long projectId, Long schemeId, String version,
        BigDecimal djdjsum, int maxClearPeriods) {
        // Fills one entryentity1 row from the cost-split rates of the method chosen in that row.
        // Amount fields become djdjsum × rate (2 decimals), the other fields copy the rate-row
        // values with "0" as default, and no matching rate row or no method sets every visible
        // field to zero.
        List<Map<String, Object>> rowDatas = CostSplitDraftService.getCbxmFqjRowFtbl(orgId, projectId, schemeId, version);
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_1, rowIndex);
        List<String> entity1List = qiTaAdjDraftService.getVisibleEntity1List(maxClearPeriods);
        BigDecimal sum = BigDecimal.ZERO;
        // The visible list must not be empty; its last element gets the remainder when it is an
        // amount field. Example: djdjsum 100 with rates 0.3333, 0.3333 and 0.3334 gives 33.33,
        // 33.33 and then 100 − 66.66 = 33.34.
        String lastPeriod = entity1List.get(entity1List.size() - 1);
        Optional<Map<String, Object>> first =
            rowDatas.stream().filter(s -> rowEntity.getDynamicObject(ENTITY_1_FTFF) != null)
                .filter(s -> (Long)s.get("costsplitmethod") == rowEntity.getDynamicObject(ENTITY_1_FTFF).getLong("id")).findFirst();
        if (first.isPresent()) {
            for (String field : entity1List) {
                Map<String, Object> map = first.get();
                if (field.startsWith("entity1_amount_p")) {
                    BigDecimal rate = new BigDecimal(map.getOrDefault("entity1_rate_p_" + field.split("_")[3], "0").toString());
                    BigDecimal amount = djdjsum.multiply(rate).setScale(2, BigDecimal.ROUND_HALF_UP);
                    // 最后一期用合计减去前面各期，避免尾差
                    if (field.equals(lastPeriod) && !rowDatas.isEmpty()) {
                        // Values are set on the row object directly, and the updateView at the end
                        // of the method shows them.
                        rowEntity.set(field, djdjsum.subtract(sum));
                    } else {
                        rowEntity.set(field, amount);
                    }
                    sum = sum.add(amount);
                } else {
                    BigDecimal value = new BigDecimal(map.getOrDefault(field, "0").toString());
                    rowEntity.set(field, value);
                }
            }
        } else {
            for (String field : entity1List) {
                rowEntity.set(field, BigDecimal.ZERO);
            }
        }
        this.getView().updateView(ENTRYENTITY_1);
    }

    /**
     * 切换三个页面的展示和隐藏
     */
    private void switchInnerPage(String step) {
        // 先切换界面
        getView().setVisible(DJDJ.equals(step), new String[] {"step1content"});
        // Each step has its own content panel: step1content for djdj, step2content for sjjjkc and
        // step3content for jjkc; a step not among these hides all three.
        getView().setVisible(SJJJKC.equals(step), new String[] {"step2content"});
        getView().setVisible(JJKC.equals(step), new String[] {"step3content"});
    }

    /**
     * Builds one combo item per version row of the scheme (name as label, code as value), or an
     * empty list when no scheme is set.
     */
    private List<ComboItem> getVersionComboItemsList(DynamicObject object) {
        return Optional.ofNullable(object)
            .map(
                s -> s.getDynamicObjectCollection("entryentity").stream().map(a -> new ComboItem(new LocaleString(a.getString("versionname")),a.getString("versioncode"))).collect(Collectors.toList()))
            .orElseGet(() -> new ArrayList<>());
    }

    private void setVersionComboItemsList(DynamicObject object) {
        ComboEdit control = (ComboEdit)getControl(VERSION);
        control.setComboItems(getVersionComboItemsList(object));
    }
    /**
     * The focused step gets the theme color in bold and the others grey and normal; when jjkc is
     * the only step it stays grey even though it has the focus.
     */
    private static void setStepStyle(List<String> listBanners, IFormView view, String focusPage) {
        for (String step : listBanners) {
            if (step.equals(focusPage)) {
                Map<String, Object> colorMap = new HashMap<>(16);
                if (JJKC.equals(focusPage) && listBanners.size() == 1) {
                    colorMap.put("fc", "#CCCCCC");
                    colorMap.put("fw", "normal");
                } else {
                    colorMap.put("fc", "themeColor");
                    colorMap.put("fw", "bold");
                }
                view.updateControlMetadata(step, colorMap);
            } else {
                Map<String, Object> colorMap = new HashMap<>(16);
                colorMap.put("fc", "#CCCCCC");
                colorMap.put("fw", "normal");
                view.updateControlMetadata(step, colorMap);
            }
        }
    }

    /**
     * 设置页面步骤栏的可见性
     */
    private void setPageBannerVisible(String djdjmethod, String jjkcadjust) {
        // Step banners by method: djdjmethod 1 or 2 with jjkcadjust 1 shows all three steps, 3
        // with 0 only the third, 1 or 2 with 0 the first and third, 3 with 1 the second and third;
        // any other pair hides them all.
        if (Lists.newArrayList("1", "2").contains(djdjmethod) && "1".equals(jjkcadjust)) {
            getView().setVisible(true, new String[] {FLEXPANELAPSTEP_1, FLEXPANELAPSTEP_2, FLEXPANELAPSTEP_3, SPLIT_1, SPLIT_2});
        } else if (Lists.newArrayList("3").contains(djdjmethod) && "0".equals(jjkcadjust)) {
            getView().setVisible(false, new String[] {FLEXPANELAPSTEP_1,FLEXPANELAPSTEP_2,SPLIT_1,SPLIT_2});
            getView().setVisible(true, new String[] {FLEXPANELAPSTEP_3});
        } else if (Lists.newArrayList("1", "2").contains(djdjmethod) && "0".equals(jjkcadjust)) {
            getView().setVisible(false, new String[] {FLEXPANELAPSTEP_2,SPLIT_1});
            getView().setVisible(true, new String[] {FLEXPANELAPSTEP_1,FLEXPANELAPSTEP_3,SPLIT_2});
        } else if (Lists.newArrayList("3").contains(djdjmethod) && "1".equals(jjkcadjust)) {
            getView().setVisible(false, new String[] {FLEXPANELAPSTEP_1,SPLIT_1});
            getView().setVisible(true, new String[] {FLEXPANELAPSTEP_2,FLEXPANELAPSTEP_3,SPLIT_2});
        } else {
            getView().setVisible(false, new String[] {FLEXPANELAPSTEP_1, FLEXPANELAPSTEP_2,FLEXPANELAPSTEP_3, SPLIT_1, SPLIT_2});
        }
    }

    /**
     * 设置页面的按钮列表的可见性
     */
    private void setPageButtonVisible(String currentStep, List<String> listBanners) {
        // The draft is loaded again here, so the button rule follows the stored bill status and
        // not the page state.
        DynamicObject draft = getDraft(getView().getFormShowParameter().getCustomParams());
        //仅在 jjkc 页面且单据为新建或暂存时“保存”、“重置底稿”、“重新取数”按钮可见
        if (JJKC.equals(currentStep) && (draft == null || "A".equals(draft.getString("billstatus")))) {
            getView().setVisible(true, new String[] {SAVE, RESET, RECALC});
        } else {
            getView().setVisible(false, new String[] {SAVE, RESET, RECALC});
        }
        // With more than one step, forward is hidden on the first step and next on the last, and
        // both show in between; with one step or none, both are hidden.
        if (listBanners.size() > 1) {
            String firstPage = listBanners.get(0);
            String lastPage = listBanners.get(listBanners.size() - 1);
            if (firstPage.equals(currentStep)) {
                getView().setVisible(false, new String[] {"forward"});
                getView().setVisible(true, new String[] {"next"});
            } else if (lastPage.equals(currentStep)) {
                getView().setVisible(true, new String[] {"forward"});
                getView().setVisible(false, new String[] {"next"});
            } else {
                getView().setVisible(true, new String[] {"forward"});
                getView().setVisible(true, new String[] {"next"});
            }
        } else {
            getView().setVisible(false, new String[] {"forward"});
            getView().setVisible(false, new String[] {"next"});
        }
    }

    /**
     * 回滚属性变化
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        // Writes the first change's old value back to the same field and row.
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }
}
