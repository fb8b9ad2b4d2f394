/*
 * Drives a three-step cost-split draft form: the header fields org, houseproject, scheme and
 * version choose the data, and each step is a child form shown inside its own tab container. State
 * is shared through the page cache: the saved bill pk (mainbillpk) or a pre-allocated temp pk, the
 * page id of each loaded step, the focused step, the highest step reached, and the manual-adjust
 * records serialized as JSON. A header change cascades down the chain of fields and then resets
 * the steps. The next and forward buttons move the focus, and step 1 and step 2 entries are
 * validated before moving on. Save reads the entry rows of all three step views, passes them to
 * the draft service, and then promotes the temp pk to the main pk.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.CostSplitParamsDto;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.utils.DraftCommonUtils;
import kd.taxc.tcept.common.utils.OrgControlUtil;

/**
 * Registered as the F7 listener of the org, houseproject and scheme lookups, so beforeF7Select can
 * narrow each lookup list to rows that match the header chosen so far.
 */
public class CostSplitDraftFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Toolbar item and operation keys. FORWARD, NEXT, SAVE and RECALC also serve as control keys
     * that setButtonVisible hides and shows per step.
     */
    private static final String FORWARD = "forward";
    private static final String NEXT = "next";
    private static final String SAVE = "save";
    private static final String RECALC = "recalc";
    private static final String RESET = "reset";

    /**
     * Operation key handled in afterDoOperation; of the steps, only step 3 actually reacts to it
     * (see refreshSubPage).
     */
    private static final String REFRESH = "refresh";

    /**
     * Cache key holding the step number, "1" to "3", that currently has focus; lastOrNextStep does
     * arithmetic on it.
     */
    protected static final String FOCUS_STEP = "focus_step";
    /**
     * Prefix of the container keys "tabcontent1" to "tabcontent3" that host the step child forms;
     * getTargetKey and setButtonVisible both rely on this naming.
     */
    protected static final String CONTENT_TAB = "tabcontent";
    /**
     * Concatenated with the step number to form the cache key of that step's child page id;
     * checkBeforeNextStep and createCustomParams spell the same keys literally as "pageid_step1"
     * and so on.
     */
    private static final String PAGEID_STEP = "pageid_step";//单据容器对应的pageid
    /**
     * Highest step reached so far. It only ever grows through cacheMaxStep, and
     * removeStepPageCache clears it.
     */
    private static final String MAX_STEP = "max_step";
    private static final String SCHEME = "scheme";
    private static final String MAINBILLPK = "mainbillpk";//已保存的单据pk
    /**
     * getBillId prefers MAINBILLPK over this key when both are set.
     */
    private static final String TEMPBILLPK = "tempbillpk";//未保存的单据pK 新建和重置创建的单据pk
    /**
     * Toolbars whose item clicks are routed to itemClick by registerListener.
     */
    protected static String BAR_KEY = "toolbarap";
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";

    /**
     * Key of the version combo; its items are rebuilt from the selected scheme's entry rows.
     */
    public static final String VERSION = "version";

    @Override
    public void registerListener(EventObject e) {//注册事件
        super.registerListener(e);
        //房地产开发项目f7
        BasedataEdit houseproject = (BasedataEdit) this.getView().getControl("houseproject");
        houseproject.addBeforeF7SelectListener(this);
        //方案的f7
        BasedataEdit scheme = (BasedataEdit) this.getView().getControl("scheme");
        scheme.addBeforeF7SelectListener(this);
        //税务组织
        BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
        // Without this call, the next and forward toolbar items would never reach itemClick.
        addItemClickListeners(BAR_KEY, TOOL_BAR_DECLARE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // There are three entry paths: a saved bill pk opens an existing draft, an originalbilid
        // copies the header of another draft into a new one, and otherwise a blank draft takes its
        // header from custom params or from defaults.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object pk = customParams.get(MAINBILLPK);
        if (pk != null) {//存在
            //有单据pk 获取单据基本信息
            String mainbillpk = pk instanceof Long ? ((Long) pk).toString() : (String) pk;
            getPageCache().put(MAINBILLPK, mainbillpk);//存储已保存单据pk
            DynamicObject bill = CostSplitDraftService.getDraftDataByPk(mainbillpk);//获取单据数据对象
            Long org = bill.getLong("org.id");//税务组织id
            Long houseproject = bill.getLong("houseproject.id");//房地产项目id
            Long scheme = bill.getLong("scheme.id");//方案id
            String billno = bill.getString("billno");//获取单据编号
            int clearperiod = bill.getInt("clearperiod");//获取项目清算周期
            String swqsytfl = bill.getString("swqsytfl");//是否适用分类
            getModel().setValue("clearperiod", clearperiod);
            getModel().setValue("swqsytfl", swqsytfl);
            getModel().setValue("org", org);
            getModel().setValue("houseproject", houseproject);
            getModel().setValue("scheme", scheme);
            getModel().setValue("version", bill.getString("version"));
            getModel().setValue("draftnumber", billno);
            // An opened bill keeps its identifying header fixed, so these fields are locked.
            getView().setEnable(false, "org", "houseproject", "scheme", "version");
            // Recording max step 3 before step 1 is loaded makes the indicator treat all three
            // steps as reached. For example, getStatus("1") with max "3" returns "3".
            cacheMaxStep("3");//最大步骤记为第三步
            // Puts the bill's stored manual adjust rows into the page cache so that save writes
            // them back together with the step data.
            cacheAdjust(mainbillpk);
            loadStepPage("1");//加载第一步
        } else {//新建
            // Copy path: the header comes from the original draft, but a new draft number is read
            // for the org. The original id is also passed on to the child pages through
            // createCustomParams.
            String originalbilid = (String) customParams.get("originalbilid");
            if (originalbilid != null) {
                DynamicObject draftDataByPk = CostSplitDraftService.getDraftDataByPk(originalbilid);
                if (draftDataByPk != null) {
                    Long orgid = draftDataByPk.getLong("org.id");
                    Long houseproject = draftDataByPk.getLong("houseproject.id");
                    Long scheme = draftDataByPk.getLong("scheme.id");
                    getModel().setValue("org", orgid);
                    getModel().setValue("houseproject", houseproject);
                    getModel().setValue("scheme", scheme);
                    getModel().setValue("draftnumber", DraftCommonUtils.readDraftNumber(orgid, "tcept_cost_split_draft"));
                    getModel().setValue("version", draftDataByPk.getString("version"));
                    // Step pages need both a project and a scheme, so nothing is loaded while
                    // either one is missing or 0.
                    if (houseproject != null && houseproject != 0L && scheme != null && scheme != 0L) {
                        int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);//获取项目清算周期
                        String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(houseproject);//获取是否有分类
                        getModel().setValue("clearperiod", clearperiod);
                        getModel().setValue("swqsytfl", swqsytfl);
                        // A new id is taken from the table's id sequence up front, so child pages
                        // and save can use it before any bill row exists.
                        long longId = DBUtils.getLongId("t_tcept_cost_split_draft");
                        getPageCache().put(TEMPBILLPK, String.valueOf(longId));
                        // Loading step 1 and then step 2 leaves the focus on step 2 and raises max
                        // step to 2.
                        loadStepPage("1");
                        loadStepPage("2");
                    }
                }
            } else {
                // Blank new draft: show the step 1 button layout and store an empty adjust list.
                this.setButtonVisible("1");
                resetAdjustCache();
            Long orgid = null;
            Long houseproject = null;
            Long scheme = null;
            String version = null;
            // Both org and project must be passed for the custom params to be used. They arrive as
            // strings and are parsed to ids.
            if (customParams.get("org") != null && customParams.get("project") != null) {
                orgid = Long.parseLong((String) customParams.get("org"));
                houseproject = Long.parseLong((String) customParams.get("project"));
                scheme = Long.parseLong((String) customParams.get("scheme"));
                version = (String) customParams.get("version");
            } else {
                // Otherwise a default org is chosen from the orgs the user may access, starting
                // from the request's org. A null result leaves the form empty, and the version
                // combo is not rebuilt because of the early return.
                DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()), true);
                Long org = RequestContext.get().getOrgId();
                orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
                if (orgid == null) {
                    return;
                }
                //实体校验
                Boolean approve = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
                // An org that fails the taxpayer main-data check is cleared, and the method stops
                // before any further defaults are filled in.
                if (!approve) {
                    getModel().setValue("org", null);
                    return;
                }
                // Defaults follow the same rule as an org change in propertyChanged: the org's
                // first project, that project's latest scheme, and the first version item of that
                // scheme.
                houseproject = TaxProjectDataService.queryFirstProjectByOrg(orgid);
                scheme = SchemaDataService.queryLastScheme(orgid, houseproject);
                List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
            }
            getModel().setValue("org", orgid);
            getModel().setValue("houseproject", houseproject);
            getModel().setValue("scheme", scheme);
            getModel().setValue("version", version);
            getModel().setValue("draftnumber", DraftCommonUtils.readDraftNumber(orgid, "tcept_cost_split_draft"));
            // The temp pk is allocated even when no step is loaded, so a later header change that
            // resets the steps already has an id to pass on.
            long longId = DBUtils.getLongId("t_tcept_cost_split_draft");
            getPageCache().put(TEMPBILLPK, String.valueOf(longId));
            if (houseproject != null && houseproject != 0L && scheme != null && scheme != 0L) {
                int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);//获取项目清算周期
                String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(houseproject);//获取是否有分类
                getModel().setValue("clearperiod", clearperiod);
                getModel().setValue("swqsytfl", swqsytfl);
                loadStepPage("1");
            }
        }
        }
        // Runs after the opened, copied and new paths alike, so the combo offers the versions of
        // whatever scheme ended up in the model.
        setVersionComboItemsList(getSchemeId());
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing "fromDesk" param counts as false. When it is true, the header is locked after
        // binding, whichever path filled it.
        boolean fromDesk = (boolean) customParams.getOrDefault("fromDesk", Boolean.FALSE);
        if (fromDesk) {
            this.getView().setEnable(false, "org", "houseproject", "scheme", "version");
        }
    }

    private void cacheAdjust(String mainbillpk) {
        // Loads the adjust detail rows stored against the bill id and converts each one to a DTO.
        // The list is stored as JSON under "AdjustRecordDto", the key that getAdjustRecordDtos
        // reads and resetAdjustCache overwrites.
        DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz("tcept_cost_split_draft_entryentity2", Long.valueOf(mainbillpk));
        List<AdjustRecordDto> adjustRecordDtos = adjustDetail.stream().map(adjust -> AdjustRecordDto.transformFromDynObj(adjust)).collect(Collectors.toList());
        String adjustRecordJson = SerializationUtils.toJsonString(adjustRecordDtos);
        this.getView().getPageCache().put("AdjustRecordDto",adjustRecordJson);
    }
    private void setVersionComboItemsList(Long schemePk) {
        ComboEdit control = (ComboEdit) this.getControl(VERSION);
        control.setComboItems(getVersionComboItemsList(schemePk));
    }
    /**
     * Builds one combo item per scheme entry row, with versionname as the label and versioncode as
     * the value, in entry order. Callers take the first item as the default version. A null scheme
     * gives an empty list.
     */
    private List<ComboItem> getVersionComboItemsList(Long schemePk){
        if (schemePk != null) {
            DynamicObject dynamicObject = SchemaDataService.querySchemeSingle(schemePk);
            return dynamicObject.getDynamicObjectCollection("entryentity").stream()
                    .map(entry -> new ComboItem(new LocaleString(entry.getString("versionname")), entry.getString("versioncode")))
                    .collect(Collectors.toList());
        }
        return new ArrayList();
    }
    @Override
    public void itemClick(ItemClickEvent evt) {//button控件 itemclick事件
        String itemKey = evt.getItemKey();
        // Only next and forward are handled here; all other toolbar items fall through unchanged.
        switch (itemKey) {
            case NEXT:
            case FORWARD:
                lastOrNextStep(itemKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Only recalc is checked in advance. A failed checkCalcCondition cancels the
            // operation, so the recalc branch in afterDoOperation does not run for it.
            if (RECALC.equals(operateKey)) {
                boolean checkFormPageResult = checkCalcCondition();
                if (!checkFormPageResult) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {//操作执行后的处理
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        switch (operateKey) {
            case SAVE:
                save();
                break;
            case RECALC:
                recalc();
                // The operation is logged against the current draft number even when recalc did
                // nothing because no pk was cached.
                DraftCommonUtils.logCxqsOperation(formShowParameter.getFormId(), getBillNo());
                break;
            case RESET:
                // Clearing period and classification flag are re-read from the current scheme and
                // project before the reset, so the rebuilt step pages see fresh values.
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());//获取项目清算周期
                String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(getProjectId());//获取是否有分类
                getModel().setValue("clearperiod", clearperiod);
                getModel().setValue("swqsytfl", swqsytfl);
                reset();
                getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。", "CostSplitDraftFormPlugin_14", "taxc-tcept", new Object[0]));
                DraftCommonUtils.logCzdgOperation(formShowParameter.getFormId(), getBillNo());

                break;
            //第一行的按钮 刷新
            case REFRESH:
                // Refreshes the focused step, but refreshSubPage acts only when that step is 3.
                String step = getPageCache().get(FOCUS_STEP);
                refreshSubPage(step);
                break;
            default:
                break;
        }
    }

    private void recalc() {//重新取数
        Long billId = getBillId();
        // Does nothing when neither a main pk nor a temp pk is cached.
        if (billId != null) {
            // The "recalcchange" flag exists in the page cache only for the duration of the step 3
            // refresh and is removed right after it.
            getView().getPageCache().put("recalcchange", "1");
            refreshSubPage("3");
            getView().getPageCache().remove("recalcchange");
            getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "CostSplitDraftFormPlugin_1", "taxc-tcept", new Object[0]));
        }
    }

    private void reset() {//重置底稿
        // Dropping the cached page ids, focus and max step makes the next loadStepPage create
        // fresh child forms rather than reuse the old ones.
        removeStepPageCache();//清除步骤页面缓存
        removeStep3AdjDetail();//清除手动调整缓存

        // The RESET flag stays in the cache afterwards, so every step page created later also
        // receives reset=1 in its custom params.
        getPageCache().put(RESET, "1");
        loadStepPage("1");
    }


    private void refreshSubPage(String step) {
        // Without a cached page id the step was never loaded, and nothing is refreshed.
        String stepPageId = getPageCache().get(PAGEID_STEP + step);
        if (stepPageId != null) {
            IFormView subView = this.getView().getView(stepPageId);
            if (subView != null && step.equals("3")) {
                // Runs the child's own refresh operation. sendFormAction then sends the child
                // view's resulting changes out with this parent's response.
                subView.invokeOperation("refresh");
                this.getView().sendFormAction(subView);
            }
        }
    }

    private void save() {//保存分摊底稿
        Long orgid = getOrgid();
        Long projectId = getProjectId();
        Long schemeId = getSchemeId();
        String version = getVersion();
        int clearperiod = getClearperiod();
        String swqsytfl = getSwqsytfl();
        // Uses the main pk if one exists, otherwise the temp pk, so the first save of a new draft
        // writes under the pre-allocated id.
        Long pk = getBillId();//保存id
        if (pk != null) {
            //获取第一步的数据
            String step1PageId = getPageCache().get(PAGEID_STEP + "1");
            IFormView step1View = getView().getView(step1PageId);
            DynamicObjectCollection fqjBlEntry = step1View.getModel().getEntryEntity("entryentity");
            //获取第二步的数据
            String step2PageId = getPageCache().get(PAGEID_STEP + "2");
            IFormView step2View = getView().getView(step2PageId);
            DynamicObjectCollection fswytBlEntry = step2View.getModel().getEntryEntity("entryentity");
            //获取第三步的数据
            String step3PageId = getPageCache().get(PAGEID_STEP + "3");
            IFormView step3View = getView().getView(step3PageId);
            DynamicObjectCollection fqjftbEntry = step3View.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection fswytftbEntry = step3View.getModel().getEntryEntity("entryentity1");
            //手动调整
            List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();

            CostSplitParamsDto costSplitParamsDto = new CostSplitParamsDto(orgid, projectId, schemeId, version, clearperiod, swqsytfl);
            boolean success = CostSplitDraftService.saveFormDataToDraft(costSplitParamsDto, pk, fqjBlEntry, fswytBlEntry, fqjftbEntry, fswytftbEntry, adjustRecordDtos);
            // Moves the temp pk into MAINBILLPK, so later saves, status checks and isOnlyEdit
            // refer to this id.
            convertTempidToDbid();
            if (success) {
                // On success the stored bill number replaces the draft number shown, and the
                // header is locked as it is for an opened bill.
                DynamicObject draftDataByPk = CostSplitDraftService.getDraftDataByPk(pk.toString());
                getModel().setValue("draftnumber", draftDataByPk.getString("billno"));
                getView().setEnable(false, "org", "houseproject", "scheme", "version");
                String ope = ResManager.loadKDString("保存", "CostSplitDraftFormPlugin_18", "taxc-tcept", new Object[0]);
                DraftCommonUtils.logOperation(getView().getFormShowParameter().getFormId(), getBillNo(), ope);
            }
        }
    }

    private List<AdjustRecordDto> getAdjustRecordDtos() {
        // A null cache means nothing has been stored yet and is read as no adjustments.
        String cache = getView().getPageCache().get("AdjustRecordDto");
        if (cache == null) {
            return new ArrayList<>();
        } else {
            return SerializationUtils.fromJsonStringToList(cache, AdjustRecordDto.class);
        }
    }

    private void convertTempidToDbid() {
        // Does nothing once the temp pk has already been promoted, so repeated saves keep the same
        // main pk.
        String tempbillpk = getPageCache().get(TEMPBILLPK);
        if (tempbillpk != null) {
            getPageCache().put(MAINBILLPK, tempbillpk);
            getPageCache().remove(TEMPBILLPK);
        }
    }

    private void lastOrNextStep(String itemKey) {//上下步按钮点击事件
        String focusPage = getPageCache().get(FOCUS_STEP);//获取焦点页面
        // Focus is set only by loadStepPage, so a missing focus means no step page has been
        // loaded, usually because the header is incomplete.
        if (focusPage == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择基本信息", "CostSplitDraftFormPlugin_4", "taxc-tcept", new Object[0]));
            return;
        }
        if (NEXT.equals(itemKey)) {//下一步的处理逻辑
            // Moving forward is validated against the target step, for example focus "2" checks
            // "3". Moving back is never validated. setButtonVisible hides forward on step 1 and
            // next on step 3, so the number stays within 1 to 3.
            String newFocusPage = String.valueOf(Integer.parseInt(focusPage) + 1);
            boolean nextStep = checkBeforeNextStep(newFocusPage);
            if (!nextStep) {
                return;
            }
            loadStepPage(newFocusPage);
        } else {//上一步的处理逻辑
            String newFocusPage = String.valueOf(Integer.parseInt(focusPage) - 1);//新的焦点页面
            loadStepPage(newFocusPage);
        }
    }

    private boolean checkBeforeNextStep(String newFocusPage) {
        // Only a saved bill has a status to check; a temp pk is not looked up here.
        Long id = getDbBillId();//获取单据id
        String billStatus = CostSplitDraftService.getBillStatus(id);
        // A bill with a non-empty status other than "A" skips all checks. Drafts in status "A" and
        // those without a stored status are validated.
        if (!StringUtil.isEmpty(billStatus) && !"A".equals(billStatus)) {
            return true;
        }
        if ("2".equals(newFocusPage)) {//到第二步的时机
            // Every last-level cost item in the cost report for this org, project, scheme and
            // version must appear in some step 1 row before step 2 opens.
            Set<Object> costitemIds = CostReportDataService.getLastLevelCostItemIdsByUniq(getOrgid(), getProjectId(), getSchemeId(), getVersion());
            //拿到第一页所有成本分摊方式 判空 拿到成本项目
            String step1PageId = getPageCache().get("pageid_step1");
            IFormView step1View = getView().getView(step1PageId);
            DynamicObjectCollection entryentity = step1View.getModel().getEntryEntity("entryentity");
            // Gathers the ids of the multi-select cost items from every step 1 row that has any.
            Set<Object> formSet = entryentity.stream()
                    .filter(row -> row.getDynamicObjectCollection("costitem") != null)
                    .map(row -> row.getDynamicObjectCollection("costitem"))
                    .flatMap(costItems -> costItems.stream())
                    .map(costItem -> costItem.get("fbasedataid_id"))
                    .collect(Collectors.toSet());
            // Gives the report items that no row covers. For example, report {10, 11, 12} against
            // rows covering {10, 12} leaves {11}, which blocks the step. Extra form items that are
            // not in the report do not block.
            Sets.SetView<Object> difference = Sets.difference(costitemIds, formSet);
            if (difference.size() > 0) {
                getView().showTipNotification(ResManager.loadKDString("成本项目中存在未分配成本分摊方法的成本项目，请分配完毕再进行下一步。", "CostSplitDraftFormPlugin_5", "taxc-tcept", new Object[0]));
                return false;
            }
            //拿到第一页所有成本分摊方式 判空
            Set<Object> mustinputset = entryentity.stream()
                    .filter(row -> row.getDynamicObjectCollection("costitem") == null || row.get("costsplitmethod") == null)
                    .collect(Collectors.toSet());
            if (mustinputset.size() > 0) {
                getView().showErrorNotification(ResManager.loadKDString("成本项目、成本分摊方法不能为空，请填写完再进行下一步。", "CostSplitDraftFormPlugin_6", "taxc-tcept", new Object[0]));
                return false;
            }
        } else if ("3".equals(newFocusPage)) {
            // Step 3 checks the step 2 rows in order: each row must be complete, each clearing
            // term up to clearperiod must cover every cost item, and no cost item may repeat
            // within a term. The first failing check stops the rest.
            String step2PageId = getPageCache().get("pageid_step2");
            IFormView step2View = getView().getView(step2PageId);
            int clearperiod = getClearperiod();
            //所有末级成本项目
            Set<Object> costitemIds = CostReportDataService.getLastLevelCostItemIdsByUniq(getOrgid(), getProjectId(), getSchemeId(), getVersion());
            //拿到第二页所有成本分摊方式
            DynamicObjectCollection entryentity = step2View.getModel().getEntryEntity("entryentity");
            Set<Object> mustinputset = entryentity.stream()
                    .filter(row -> row.getDynamicObjectCollection("costitem1") == null
                            || row.get("costsplitmethod1") == null
                            || row.get("clearterm1") == null)
                    .collect(Collectors.toSet());
            if (mustinputset.size() > 0) {
                getView().showErrorNotification(ResManager.loadKDString("成本项目、成本分摊方法、清算分期不能为空，请填写完再进行下一步。", "CostSplitDraftFormPlugin_7", "taxc-tcept", new Object[0]));
                return false;
            }
            // Reached only after the completeness check, so no row here has a null clearing term
            // that groupingBy would have to use as a key.
            Map<String, List<DynamicObject>> cleartermMap = entryentity.stream().collect(Collectors.groupingBy(row -> row.getString("clearterm1")));
            boolean checkNoAllocationResult = checkNoAllocationItem(clearperiod, costitemIds, cleartermMap);//检查未分配分摊方式
            if (!checkNoAllocationResult) {
                return false;
            }
            boolean checkRepeatResult = checkRepeat(cleartermMap);
            if (!checkRepeatResult) {
                return false;
            }
        }
        return true;
    }

    private boolean checkRepeat(Map<String, List<DynamicObject>> cleartermMap) {
        ArrayList<String> msgs = new ArrayList<>();
        //清算分期 分类 分组
        for (Map.Entry<String, List<DynamicObject>> entry : cleartermMap.entrySet()) {//对每一个清算周期 分类
            String period = entry.getKey();
            ClearPeriodEnum byCode = ClearPeriodEnum.getByCode(period);
            List<DynamicObject> value = entry.getValue();//行信息
            //校验同一清算周期内是否有重复的成本项目
            HashMap<String, String> uniqmap = new HashMap<>();
            for (DynamicObject dynamicObject : value) {
                DynamicObjectCollection costitem1 = dynamicObject.getDynamicObjectCollection("costitem1");
                for (DynamicObject object : costitem1) {
                    String fbasedata_id = object.getString("fbasedataid_id");
                    // The first row that claims an item is recorded, and each later claim within
                    // the same term adds a message. For example, rows {10, 11} and {11} in one
                    // term give one message, for item 11.
                    if (uniqmap.containsKey(fbasedata_id)) {
                        String format = String.format(ResManager.loadKDString("重复选择成本分摊方法，请删除重复项后再进行下一步（“清算分期：%1s”；“成本项目：%2s”）。", "CostSplitDraftFormPlugin_13", "taxc-tcept", new Object[0]), byCode.getName().getDescription(), object.getString("fbasedataid.name"));
                        msgs.add(format);
                    } else {
                        uniqmap.put(fbasedata_id, dynamicObject.getString("costsplitmethod1"));
                    }
                }
            }
        }
        if (msgs.size() > 0) {
            StringBuilder message = new StringBuilder();
            for (String msg : msgs) {
                message.append(msg);
            }
            // More than one duplicate is shown in a message dialog; a single duplicate uses an
            // error notification.
            if (msgs.size() > 1) {//多条重复用对话框提示
                getView().showMessage("", message.toString(), MessageTypes.Default);
            } else {//一条重复就用弹窗提示
                getView().showErrorNotification(message.toString());
            }
            return false;
        }
        return true;
    }

    private boolean checkNoAllocationItem(int clearperiod, Set<Object> costitemIds, Map<String, List<DynamicObject>> cleartermMap) {
        StringBuilder stringBuilder = new StringBuilder();
        // Checks the terms in order 1 to clearperiod through ClearPeriodEnum.getByOrder. A term
        // with no rows at all, or one whose rows leave any report item uncovered, has its name
        // listed. A clearperiod of 0 checks nothing and passes.
        for (int i = 1; i <= clearperiod; i++) {//对于每一个清算周期
            ClearPeriodEnum byOrder = ClearPeriodEnum.getByOrder(i);
            if (cleartermMap.containsKey(byOrder.getCode())) {//使用该清算周期
                List<DynamicObject> dynamicObjectList = cleartermMap.get(byOrder.getCode());
                Set<Object> formSet = dynamicObjectList.stream()
                        .filter(row -> row.getDynamicObjectCollection("costitem1") != null)
                        .map(row -> row.getDynamicObjectCollection("costitem1"))
                        .flatMap(costItems -> costItems.stream())
                        .map(costItem -> costItem.get("fbasedataid_id"))
                        .collect(Collectors.toSet());
                // Same coverage rule as step 1, but applied per term: with clearperiod 2, term 1
                // complete and term 2 absent, only term 2's name is listed.
                Sets.SetView<Object> difference = Sets.difference(costitemIds, formSet);
                if (difference.size() > 0) {
                    stringBuilder.append(byOrder.getName().getDescription());
                    stringBuilder.append("、");
                }
            } else {//未使用该清算周期
                stringBuilder.append(byOrder.getName().getDescription());
                stringBuilder.append("、");
            }
        }
        if (stringBuilder.length() > 0) {
            // Drops the trailing "、" separator left by the loop before the names are put into the
            // message.
            String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
            getView().showTipNotification(String.format(ResManager.loadKDString("“成本项目：%s”未分配“成本分摊方法”，请分配完毕再进行下一步。", "CostSplitDraftFormPlugin_9", "taxc-tcept", new Object[0]), substring));
            return false;
        }
        return true;
    }

    private boolean checkCalcCondition() {//检查能否重新取数：单据状态、分摊方式中的成本项目是否变更
        //基础字段校验
        if (getOrgid() == null || getProjectId() == null || getSchemeId() == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "CostSplitDraftFormPlugin_15", "taxc-tcept", new Object[0]));
            return false;
        }
        //判断单据是否已保存
        Long id = getDbBillId();//获取草稿id
        // Only a saved bill is checked. A draft held under a temp pk passes both the status check
        // and the cost-item comparison.
        if (id != null && id != 0L) {
            if (!"A".equals(CostSplitDraftService.getBillStatus(id))) {
                getView().showErrorNotification(ResManager.loadKDString("只能对“暂存”的单据进行“重新取数”。", "CostSplitDraftFormPlugin_16", "taxc-tcept", new Object[0]));
                return false;
            }
            //判断是否单据是否变更（比对暂存的成本项目id和取数的成本项目id）
            String stepPageId = getPageCache().get(PAGEID_STEP + "3");
            if (stepPageId != null) {
                IFormView subView = this.getView().getView(stepPageId);
                if (subView != null) {
                    DynamicObjectCollection entryentity = subView.getModel().getEntryEntity("entryentity");
                    // Compares the step 3 entry rows with the current cost report for the header.
                    // A change means the stored split no longer matches the report, so recalc is
                    // refused in favour of a reset.
                    boolean changedCostItem = CostSplitDraftService.isChangedCostItem(getOrgid(), getProjectId(),
                            getSchemeId(), getVersion(), "entryentity", entryentity, "");
                    if (changedCostItem) {
                        getView().showErrorNotification(ResManager.loadKDString("“成本报表”中的“成本项目”已变更，请重置底稿。", "CostSplitDraftFormPlugin_17", "taxc-tcept", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void loadStepPage(String step) {//加载步骤页面
        // The indicator is lit before any page is created, using the larger of this step and the
        // highest step reached.
        lightenForStatus(step, getStatus(step));
        String stepPageId = getPageCache().get(PAGEID_STEP + step);
        if (stepPageId == null) {
            String pageFormByStep = CostSplitDraftService.getPageFormByStep(step);
            FormShowParameter param = new FormShowParameter();
            param.setFormId(pageFormByStep);
            // Child pages open read-only when isOnlyEdit reports the bill as locked (status "B" or
            // "C").
            param.setStatus(isOnlyEdit()?OperationStatus.EDIT:OperationStatus.VIEW);
            // The params are built before this step's page id is cached, so they carry only the
            // page ids of steps loaded earlier.
            Map<String, Object> customParams = createCustomParams();
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey(getTargetKey(step));
            // The page id is read from the parameter before the form is shown and cached under
            // this step, so later calls reuse the page instead of opening another.
            String pageid = param.getPageId();
            getPageCache().put(PAGEID_STEP + step, pageid);
            this.getView().showForm(param);
        } else if (step.equals("3")) {
            String manualinfochange = "1";
            if (manualinfochange.equals(getPageCache().get("manualinfochange"))) {
                refreshSubPage(step);
                getPageCache().remove("manualinfochange");
            }
        }
        // Focus and max step are updated after the page exists, so lastOrNextStep and getStatus
        // see the step just loaded.
        getPageCache().put(FOCUS_STEP, step);//设置焦点页面
        cacheMaxStep(step);
    }

    private String getTargetKey(String focuspage) {
        return CONTENT_TAB + focuspage;
    }

    private void cacheMaxStep(String statusStep) {
        String max_step = getPageCache().get(MAX_STEP);
        // The step is stored only when no max exists or the step exceeds it. For example, max "2"
        // with step "1" stays "2", while step "3" raises it to "3".
        if (max_step != null && Integer.parseInt(statusStep) > Integer.parseInt(max_step) || max_step == null) {
            getPageCache().put(MAX_STEP, statusStep);
        }
    }

    /**
     * Returns the larger of the focused step and the highest step reached, with max treated as "1"
     * when unset. For example, focus "2" with max "3" returns "3".
     */
    private String getStatus(String focusStep) {
        String max_step = getPageCache().get(MAX_STEP);
        max_step = max_step == null ? "1" : max_step;
        if (Integer.parseInt(focusStep) > Integer.parseInt(max_step)) {
            return focusStep;
        } else {
            return max_step;
        }
    }

    private void lightenForStatus(String focuspage, String status) {
        // Passes the fixed count of three steps with the focus and status, then shows the buttons
        // and container that belong to the focused step.
        DraftStepsUtils.resetSteps(3, focuspage, status, getView());
        this.setButtonVisible(focuspage);
    }

    private void setButtonVisible(String focuspage) {
        // All three containers are hidden first, so only the focused step's container is visible
        // afterwards.
        getView().setVisible(false, "tabcontent1", "tabcontent2", "tabcontent3");
        switch (focuspage) {
            case "1":
                getView().setVisible(false, FORWARD, SAVE, RECALC);
                getView().setVisible(true, NEXT,  "tabcontent1");
                break;
            case "2":
                getView().setVisible(false, SAVE, RECALC);
                getView().setVisible(true, FORWARD, NEXT, "tabcontent2");
                break;
            case "3":
                getView().setVisible(false, NEXT);
                getView().setVisible(true, FORWARD, SAVE, RECALC, "tabcontent3");
                // Overrides the line above: save and recalc stay hidden when the bill is in status
                // "B" or "C".
                getView().setVisible(isOnlyEdit(), SAVE, RECALC);
                break;
            default:
                break;
        }
    }

    private boolean isOnlyEdit(){
        // True unless the saved bill's status is "B" or "C"; the status is looked up separately
        // for each comparison.
        return !"B".equals(CostSplitDraftService.getBillStatus(getDbBillId())) && !"C".equals(CostSplitDraftService.getBillStatus(getDbBillId()));
    }
    private Map<String, Object> createCustomParams() {
        Map<String, Object> customParams = new HashMap<>(); // 参数map
        Long orgid = getOrgid(); // 税务组织
        // Missing ids are sent as "0" so that child pages always receive a parsable number string.
        customParams.put("org", String.valueOf(orgid==null?0L:orgid));
        Long projectId = getProjectId(); // 房地产开发项目id
        customParams.put("project", String.valueOf(projectId==null?0L:projectId));
        Long schemeId = getSchemeId(); // 方案id
        customParams.put("scheme", String.valueOf(schemeId==null?0L:schemeId));
        customParams.put("version", getVersion());
        customParams.put(MAINBILLPK, getPageCache().get(MAINBILLPK));
        customParams.put(TEMPBILLPK, getPageCache().get(TEMPBILLPK));
        customParams.put(RESET, getPageCache().get(RESET));
        customParams.put("originalbilid", this.getView().getFormShowParameter().getCustomParam("originalbilid")) ;
        // Passes along the page id of each step already cached, up to STEP_NUM, so a child page
        // can reach the pages of earlier steps.
        for (int i = 1; i <= CostSplitDraftService.STEP_NUM; i++) {
            String pageid_step = getPageCache().get("pageid_step" + i);
            if (pageid_step != null) {
                customParams.put("pageid_step" + i, pageid_step);
            }
        }
        return customParams;
    }

    private String getBillNo() {
        return (String) getModel().getValue("draftnumber");
    }

    private Long getDbBillId() {
        // Unlike getBillId, this never falls back to the temp pk, so it is null until a save
        // promotes that pk or an opened bill supplies one.
        String pk = getPageCache().get(MAINBILLPK);//已保存单据pk
        return pk != null ? Long.parseLong(pk) : null;
    }

    private Long getBillId() {//（保存/重新计算用）保存/暂存id
        String mainbillpk = getPageCache().get(MAINBILLPK);
        String tempbillpk = getPageCache().get(TEMPBILLPK);
        String pk = null;
        // The literal string "null" is treated like a missing value for either key.
        if (mainbillpk != null && !"null".equals(mainbillpk)) {
            pk = mainbillpk;
        } else if (tempbillpk != null && !"null".equals(tempbillpk)) {
            pk = tempbillpk;
        }
        return pk != null ? Long.parseLong(pk) : null;
    }

    private Long getOrgid() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Returns null when the field is empty; the lookup's id is read from the referenced
        // object.
        return org == null ? null : org.getLong("id");
    }

    private Long getProjectId() {
        DynamicObject houseproject = (DynamicObject) getModel().getValue("houseproject");
        return houseproject == null ? null : houseproject.getLong("id");
    }

    private Long getSchemeId() {
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        return scheme == null ? null : scheme.getLong("id");
    }

    private String getVersion() {
        return (String) getModel().getValue("version");
    }

    private int getClearperiod() {//获取项目清算周期
        // Holds the clearing period set from the scheme, which also bounds the term loop in
        // checkNoAllocationItem.
        return (int) getModel().getValue("clearperiod");
    }

    private String getSwqsytfl() {//获取是否有分类
        return (String) getModel().getValue("swqsytfl");
    }

    /**
     * Changing org, project or scheme cascades down to the fields below it and then, when org,
     * project, scheme and version are all set, resets all steps. Changing version also resets the
     * steps.
     */
    public void propertyChanged(PropertyChangedArgs e) {//属性改变事件(基础字段修改引起的事件处理)
        String name = e.getProperty().getName();
        if ("org".equals(name) || "houseproject".equals(name) || "scheme".equals(name)) {
            // Only the first entry of the change set is read.
            ChangeData changeData = e.getChangeSet()[0]; // 改变的数据
            DynamicObject newValue = (DynamicObject) changeData.getNewValue(); // 新数据
            IDataModel model = this.getModel();
            // Values set between beginInit and endInit do not fire propertyChanged again, so one
            // user edit runs the cascade once.
            model.beginInit();//这里修改值不会触发属性改变事件
            if ("org".equals(name)) {
                if (newValue == null) {
                    model.setValue("houseproject", null);
                    model.setValue("scheme", null);
                    model.setValue("version", null);
                } else {
                    // An org change picks defaults the same way the new-draft path does: the org's
                    // first project, then that project's latest scheme, then the scheme's first
                    // version.
                    Long houseproject = TaxProjectDataService.queryFirstProjectByOrg(getOrgid());
                    Long scheme = SchemaDataService.queryLastScheme(getOrgid(), houseproject);
                    List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                    String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
                    model.setValue("houseproject", houseproject);
                    model.setValue("scheme", scheme);
                    model.setValue("version", version);
                }
                // Classification flag and clearing period are re-derived from whatever project and
                // scheme are now in the model, including when they were just cleared.
                String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(getProjectId());//获取是否有分类
                getModel().setValue("swqsytfl", swqsytfl);
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());//获取项目清算周期
                getModel().setValue("clearperiod", clearperiod);
            } else if ("houseproject".equals(name)) {
                if (newValue == null) {
                    model.setValue("scheme", null);
                    model.setValue("version", null);
                } else {
                    Long scheme  = SchemaDataService.queryLastScheme(getOrgid(), getProjectId());
                    List<ComboItem> comboItems = getVersionComboItemsList(scheme);
                    String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
                    model.setValue("scheme", scheme);
                    model.setValue("version", version);
                }
                String swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(getProjectId());//获取是否有分类
                getModel().setValue("swqsytfl", swqsytfl);
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());//获取项目清算周期
                getModel().setValue("clearperiod", clearperiod);
            } else if ("scheme".equals(name)) {
                if (newValue == null) {
                    model.setValue("version", null);
                } else {
                    List<ComboItem> comboItems = getVersionComboItemsList(getSchemeId());
                    String version = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
                    model.setValue("version", version);
                }
                int clearperiod = SchemaDataService.querySchemeClearperiod(getSchemeId());//获取项目清算周期
                getModel().setValue("clearperiod", clearperiod);
            }
            model.endInit();
            // The version combo is rebuilt after endInit from the scheme now selected, and the
            // panel is updated to show the values set during init.
            setVersionComboItemsList(getSchemeId());
            this.getView().updateView("flexpanelap9");
            // The steps are reset only once all four header values are present; a partial header
            // leaves the step pages as they are.
            if (getOrgid() != null && getOrgid() != 0L
                    && getProjectId() != null && getProjectId() != 0L
                    && getSchemeId() != null && getSchemeId() != 0L
                    && getVersion() != null) {
                reset();
            }
        }
        if ("version".equals(name)) {
            // A draft number is assigned when the org is set and none exists yet. The steps are
            // then reset whether or not the number was assigned.
            if (getOrgid() != null && getOrgid() != 0L
                    && StringUtil.isEmpty(getBillNo())
            ) {
                getModel().setValue("draftnumber", DraftCommonUtils.readDraftNumber(getOrgid(), "tcept_cost_split_draft"));
            }
            reset();
        }
    }

    private void removeStepPageCache() {//删除缓存的已创建的三步骤页面
        // Removes the page ids of steps 1 to STEP_NUM along with the focus and max step, so
        // loadStepPage treats every step as not yet loaded.
        for (int step = 1; step <= CostSplitDraftService.STEP_NUM; step++) {
            getPageCache().remove(PAGEID_STEP + step);
        }
        getPageCache().remove(FOCUS_STEP);
        getPageCache().remove(MAX_STEP);
    }

    public void pageRelease(EventObject e){
        // Empties the adjust cache when the page is released, as beforeClosed also does.
        removeStep3AdjDetail();
    }

    /**
     * 关闭前调用
     *
     * @param e 事件参数
     * @see BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        removeStep3AdjDetail();
    }

    private void removeStep3AdjDetail() {
        resetAdjustCache();
    }

    private void resetAdjustCache() {
        // Stores a serialized empty list rather than removing the key, so getAdjustRecordDtos and
        // save see zero adjustments.
        String jsonString = SerializationUtils.toJsonString(new ArrayList<>());
        this.getPageCache().put("AdjustRecordDto",jsonString);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        // Property names are matched by prefix. A project lookup is limited to the selected org's
        // projects, with fixed tree and list group filters and a fixed focus node.
        if (name.startsWith("houseproject")) {
            if (getOrgid() == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "CostSplitDraftFormPlugin_11", "taxc-tcept", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            QFilter orgFilter = new QFilter("taxorg", "=", getOrgid());
            beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", "001"));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number", "=", "001"));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId", "1888314377338207232");
        }
        if (name.startsWith("scheme")) {
            // A scheme lookup requires both org and project, and its list is filtered on both of
            // them.
            if (getOrgid() == null || getProjectId() == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织和房地产项目。", "CostSplitDraftFormPlugin_12", "taxc-tcept", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            QFilter orgFilter = new QFilter("org", "=", getOrgid());
            QFilter projectFilter = new QFilter("project", "=", getProjectId());
            beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
            beforeF7SelectEvent.getCustomQFilters().add(projectFilter);
        }
        if(name.startsWith("org")){
            //对于税务组织的过滤
            List<Long> permOrgs = OrgControlUtil.getPermOrgs(getView());
            QFilter permOrgFilter = new QFilter("id", "in", permOrgs);
            beforeF7SelectEvent.getCustomQFilters().add(permOrgFilter);
        }
    }
}
