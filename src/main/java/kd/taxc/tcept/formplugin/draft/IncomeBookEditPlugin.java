/*
 * Backs a form whose entry grid lists rooms with their sales and income figures; each row is
 * tagged with a tax state, a clearing period and a whethertax flag. loadBizData rebuilds the grid
 * from tdm_room_revenue, filtered by org, project and the income version looked up from scheme and
 * version, and assigns tax states through the rule configuration. gxswyt redoes only that
 * assignment. User edits of tax state go into taxStateRecordDatas and the RECORD_DATA page cache,
 * and the save operation writes them as tcept_adj_record objects. isRecalcing and isBatchEdit
 * change how propertyChanged logs edits while rows are rebuilt or batch-edited.
 */
package kd.taxc.tcept.formplugin.draft;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.common.dto.RulesDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;

/**
 * @description 土地增值税收入信息页面
 */
public class IncomeBookEditPlugin extends CommonBillFormPlugin implements HyperLinkClickListener {
    /**
     * Form key of the batch edit pop-up; closedCallBack compares the close action id with this
     * same string to pick up its returned values.
     */
    public static final String TCEPT_BATCH_BOOK_EDIT = "tcept_batch_book_edit";
    /**房地产项目 */
    public static final String PROJECT = "project";
    /**方案 */
    public static final String SCHEME = "scheme";
    /**适用版本 */
    public static final String VERSION = "version";
    /**清算分期 */
    public static final String CLEARPERIOD = "clearperiod";
    /**主体组织 */
    public static final String ORG = "org";
    /**税务业态修改记录缓存 */
    public static final String RECORD_DATA = "record_data";
    /**分录 */
    public static final String ENTRYENTITY = "entryentity";
    /**是否计税 */
    public static final String WHETHERTAX = "whethertax";
    /**税务业态 */
    public static final String TAXSTATE = "taxstate";

    /**
     * incomeDraftService supplies the default scheme when the project changes; ruleConfigService
     * finds the rule config and matches tax states in loadBizData and gxswyt.
     */
    private IncomeDraftService incomeDraftService = new IncomeDraftService();
    private RuleConfigService ruleConfigService = new RuleConfigService();
    /**
     * Holds the tax state changes not yet saved. The whole list is serialized to RECORD_DATA on
     * each write, replacing the previous copy, and is cleared wherever RECORD_DATA is removed.
     */
    private List<Map<String, String>> taxStateRecordDatas = new ArrayList<>();
    /**
     * True while loadBizData rebuilds the rows, so propertyChanged does not log tax state values
     * assigned by the rules; both exits of loadBizData reset it.
     */
    private boolean isRecalcing = Boolean.FALSE;
    /**
     * True only while closedCallBack applies a batch; propertyChanged then appends tax state
     * changes without serializing, and closedCallBack writes the whole list once at the end.
     */
    private boolean isBatchEdit = false;

    /**
     * Hooks hyperlink clicks on the entry grid so hyperLinkClick receives clicks on the room cell.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * A new bill fills its grid at once; if org, project, scheme or version is still empty,
     * loadBizData only shows a tip and leaves the grid empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadBizData();
    }

    /**
     * Combo choices are not stored with the bill, so they are rebuilt on each bind. A new bill
     * takes the method and period limit from the project and scheme; any other status reads the
     * swqsytfl and maxclearperiod fields that the save branch wrote. An opened bill therefore
     * keeps the choices it was saved with.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        //根据项目带出税务业态下拉选项
        DynamicObject project = (DynamicObject) getModel().getValue(PROJECT);
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        if (project != null) {
            String method = status == OperationStatus.ADDNEW ? project.getString("swqsytfl") : getModelString("swqsytfl");
            // The batchedit branch of beforeDoOperation reads this cached method and passes it to
            // the pop-up.
            getPageCache().put("method", method);
            ComboEdit comboEdit = getView().getControl(TAXSTATE);
            comboEdit.setComboItems(TaxStateEnum.getComboItem(method, false));
        }
        //判断是否有方案带入，有的话清算分期字段下拉选项赋值
        if (scheme != null) {
            // The period limit is a numeric string; for example "3" is parsed to 3 and handed to
            // ClearPeriodEnum.getClearPeriods, and a non-numeric value makes Integer.parseInt
            // throw NumberFormatException.
            String maxclearperiod = status == OperationStatus.ADDNEW ? scheme.getString(CLEARPERIOD) : getModel().getValue("maxclearperiod").toString();
            getPageCache().put("maxclearperiod", maxclearperiod);
            ComboEdit comboEdit = getView().getControl(CLEARPERIOD);
            comboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(Integer.parseInt(maxclearperiod)));
            setVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
        }
        // Visibility depends only on the scheme, and the enabled state depends on each row's tax
        // state, so both are applied after the combos are set.
        controlSfjsVisible();
        controlSfjsEnable();
    }

    /**
     * Hides the whethertax column only when the scheme's reshareofunclear is exactly "not"; with
     * no scheme the value stays "" and the column is shown.
     */
    private void controlSfjsVisible() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        String reshareofunclear = "";
        if (scheme != null) {
            reshareofunclear = scheme.getString("reshareofunclear");
        }
        getView().setVisible(!"not".equals(reshareofunclear),WHETHERTAX);
    }

    /**
     * 单据状态不为B、C时，税务业态已赋值且不为未计税状态的行，是否计税设置为不可用。
     */
    private void controlSfjsEnable() {
        // Bills in status B or C leave the enabled state of every row untouched.
        String status = (String) this.getModel().getValue("billstatus");
        if("B".equals(status) || "C".equals(status)) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // A row whose tax state is empty or un_calc_state keeps whethertax editable; any other
        // state locks it, because propertyChanged and the rule match force it to "yes" for those
        // states.
        for (int rowIndex=0;rowIndex<entryEntity.size();rowIndex++){
            String newValue = entryEntity.get(rowIndex).getString(TAXSTATE);
            if ("un_calc_state".equals(newValue) || StringUtil.isEmpty(newValue)) {
                getView().setEnable(Boolean.TRUE, rowIndex, WHETHERTAX);
            } else {
                getView().setEnable(Boolean.FALSE, rowIndex, WHETHERTAX);
            }
        }
    }

    /**
     * Reads the new value, old value and row only from the first change set entry; only the tax
     * state loop further down walks every entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (VERSION.equals(propertyName)) {
            //适用版本变化时重新取数
            loadBizData();
        } else if (PROJECT.equals(propertyName)) {
            if (newValue != null) {
                //根据项目带出税务业态下拉选项
                String method = ((DynamicObject)newValue).getString("swqsytfl");
                getPageCache().put("method", method);
                ComboEdit comboEdit = getView().getControl(TAXSTATE);
                comboEdit.setComboItems(TaxStateEnum.getComboItem(method, false));
                // A missing org is passed as id 0 to the default scheme lookup.
                Long orgId = Optional.ofNullable((DynamicObject) getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
                Long projectId = ((DynamicObject) newValue).getLong("id");
                // The new scheme is then handled by the SCHEME branch, which picks a version; a
                // version change in turn reloads the rows.
                getModel().setValue(SCHEME, incomeDraftService.getDefaultScheme(orgId, projectId));
            } else {
                // Clearing the project also clears the scheme, which in the SCHEME branch clears
                // the version.
                getModel().setValue(SCHEME, null);
            }
        } else if (SCHEME.equals(propertyName)) {
            //方案有值时，设置清算分期下拉选项，并默认带出第一个适用版本
            if (newValue != null) {
                String maxclearperiod = ((DynamicObject) newValue).getString(CLEARPERIOD);
                getPageCache().put("maxclearperiod", maxclearperiod);
                ComboEdit comboEdit = getView().getControl(CLEARPERIOD);
                comboEdit.setComboItems(ClearPeriodEnum.getClearPeriods(Integer.parseInt(maxclearperiod)));
                List<ComboItem> comboItems = getVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
                // Defaults to the first version offered for the scheme, or null when it offers
                // none.
                getModel().setValue(VERSION, comboItems.isEmpty() ? null : comboItems.get(0).getValue());
            } else {
                getModel().setValue(VERSION, null);
            }
            // Runs for both a set and a cleared scheme, so the version choices and the whethertax
            // visibility always follow the current scheme.
            setVersionComboItemsList((DynamicObject) getModel().getValue(SCHEME));
            controlSfjsVisible();
        } else if(TAXSTATE.equals(propertyName)) {
            //记录用户对税务业态的修改
            if (!isRecalcing && newValue != null && !newValue.equals(oldValue)) {
                String pkid = getModel().getDataEntity().getString("id");
                String bizfield = ResManager.loadKDString("税务业态", "IncomeBookEditPlugin_2", "taxc-tcept");
                // The log stores display names from TaxStateEnum.getName, not codes, so a
                // tcept_adj_record shows readable before and after values.
                String beforevalue = TaxStateEnum.getName((String)oldValue);
                String aftervalue = TaxStateEnum.getName((String)newValue);
                DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
                // Entries are appended only when the form was opened in EDIT status. The room's
                // roombasedata id is stored as bizrowtype, and hyperLinkClick filters on that id.
                if (rowEntity!=null && status.name().equals("EDIT")){
                    taxStateRecordDatas.add(getMap(pkid, bizfield,rowEntity.getDynamicObject("roombasedata").getString("id"),beforevalue,aftervalue));
                }
                // Outside a batch, the whole list is re-serialized after each change, replacing
                // the cached copy.
                if (!isBatchEdit){
                    this.getView().getPageCache().putBigObject(RECORD_DATA, SerializationUtils.toJsonString(taxStateRecordDatas));
                }
            }
            //税务业态不为空且不为未计税状态时，是否计税自动反写为“是”并不可编辑
            for (ChangeData changeData : e.getChangeSet()) {
                int index = changeData.getRowIndex();
                String newV = (String) changeData.getNewValue();
                if (!TaxStateEnum.UN_CALC_STATE.getCode().equals(newV) && !StringUtil.isEmpty(newV)) {
                    this.getModel().setValue(WHETHERTAX, "yes", index);
                    getView().setEnable(Boolean.FALSE, index, WHETHERTAX);
                } else {
                    getView().setEnable(Boolean.TRUE, index, WHETHERTAX);
                    this.getModel().setValue(WHETHERTAX, "no", index);
                }
            }
        }
    }

    /**
     * Handles three operation keys: batchedit opens the pop-up, save validates the rows, sets
     * totals and writes the change log, and recalc rebuilds the rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if ("batchedit".equals(key)) {
            DynamicObject project = (DynamicObject) getModel().getValue(PROJECT);
            DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
            //先选择项目和方案
            if (project == null || scheme == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择“房地产项目”和“方案”。","IncomeBookEditPlugin_0","taxc-tcept"));
                args.setCancel(true);
                return;
            }
            //分录无数据不可批量编辑
            DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
            if (CollectionUtils.isEmpty(entity)) {
                getView().showErrorNotification(ResManager.loadKDString("没有可编辑的数据。","IncomeBookEditPlugin_3","taxc-tcept"));
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = getControl(ENTRYENTITY);
            // The selected rows travel to the pop-up and come back in its return map;
            // closedCallBack edits every row when none are selected.
            int[] selectRows = entryGrid.getSelectRows();
            HashMap<String, Object> customeMap = new HashMap<>(16);
            //先把项目和方案的清算分期传给弹出页面模拟成下拉框
            customeMap.put("method", getPageCache().get("method"));
            customeMap.put("maxclearperiod", getPageCache().get("maxclearperiod"));
            customeMap.put("selectRows", selectRows);
            String reshareofunclear = scheme.getString("reshareofunclear");
            customeMap.put("reshareofunclear", reshareofunclear);
            PageShowCommon.showForm(ShowType.Modal, TCEPT_BATCH_BOOK_EDIT, getView(), customeMap, this);
        }

        // A save is cancelled when the grid is empty or when any row lacks a clearing period or a
        // tax state; a blank string counts as missing.
        if ("save".equals(key)) {
            DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
            if (CollectionUtils.isEmpty(entity)) {
                getView().showErrorNotification(ResManager.loadKDString("明细数据不能为空，请前往“房间收入信息”中维护房间明细。","IncomeBookEditPlugin_4","taxc-tcept"));
                args.setCancel(true);
                return;
            }
            //有数据时，判断“清算分期”和“税务业态”是否为空
            long clearperiodCount = entity.stream().filter(s -> StringUtil.isBlank(s.getString(CLEARPERIOD))).count();
            long taxstateCount = entity.stream().filter(s -> StringUtil.isBlank(s.getString(TAXSTATE))).count();
            String msg = getMsgTip(clearperiodCount, taxstateCount);
            if (StringUtil.isNotBlank(msg)) {
                getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
            //计算合计值
            getModel().setValue("sumsuite",entity.size());
            getModel().setValue("sumfloorarea",entity.stream().map(s -> s.getBigDecimal("floorarea"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add));
            getModel().setValue("sumgoodsvalue",entity.stream().map(s -> s.getBigDecimal("goodsvalue"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add));
            getModel().setValue("sumintaxamount",entity.stream().map(s -> s.getBigDecimal("intaxamount"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add));
            getModel().setValue("sumreturnedmoney",entity.stream().map(s -> s.getBigDecimal("returnedmoney"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add));
            //保存方案的清算分期和项目的税务业态方法
            getModel().setValue("maxclearperiod",Optional.ofNullable((DynamicObject) getModel().getValue(SCHEME))
                    .map(s -> Integer.parseInt(s.getString(CLEARPERIOD)))
                    .orElseGet(() -> 0));
            getModel().setValue("swqsytfl",Optional.ofNullable((DynamicObject) getModel().getValue(PROJECT))
                    .map(s -> s.getString("swqsytfl"))
                    .orElseGet(() -> "1"));
            //获取修改过的税务业态保存到税务业态调整表
            String record_data = getView().getPageCache().getBigObject(RECORD_DATA);
            // Each cached map becomes one tcept_adj_record, with bizid parsed from the bill id
            // string. The cache and the list are then cleared, so the same changes are not written
            // again by a later save.
            if(StringUtil.isNotBlank(record_data)){
                List<java.util.Map<String, Object>> datas = SerializationUtils.fromJsonString(record_data,List.class);
                DynamicObjectCollection records = new DynamicObjectCollection();
                for (Map<String, Object> data : datas) {
                    DynamicObject dynamicObject = recordValue(Long.parseLong((String) data.get("bizid")), (String) data.get("bizfield"), (String) data.get("bizrowtype"), (String) data.get("beforevalue"), (String) data.get("aftervalue"));
                    records.add(dynamicObject);
                }
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
                getView().getPageCache().removeBigObject(RECORD_DATA);
                taxStateRecordDatas.clear();
            }
        }

        // loadBizData runs only for the recalc key, because of the short-circuit; the success
        // message appears only when it returns true, that is, when the basic fields were filled.
        if ("recalc".equals(key) && loadBizData()) {
            //重算时将所有信息刷新数据，并提示“重置成功”
            getView().showSuccessNotification(ResManager.loadKDString("重置底稿成功。","IncomeBookEditPlugin_12","taxc-tcept"));
        }
    }

    /**
     * 引用税务业态按钮事件，重新取数规则匹配税务业态。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("gxswyt".equals(operateKey)) {
            // 未填写主体组织，提示用户填写
            DynamicObject taxorg = (DynamicObject) getModel().getValue(ORG);
            if (taxorg == null) {
                getView().showTipNotification(ResManager.loadKDString("请先填写“税务组织”。","IncomeBookEditPlugin_22","taxc-tcept"));
                return;
            }
            // 房地产项目未填写，提示用户填写
            DynamicObject taxproject = (DynamicObject) getModel().getValue(PROJECT);
            if (taxproject == null) {
                getView().showTipNotification(ResManager.loadKDString("请先填写房地产项目。","IncomeBookEditPlugin_15","taxc-tcept"));
                return;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                    "gxswyt", this);
            // The callback id "gxswyt" is what confirmCallBack compares against.
            getView().showConfirm(ResManager.loadKDString("将按照最新的税务业态映射规则更新税务业态，已有的税务业态数据将清空，请确认。", "IncomeBookEditPlugin_23",
                    "taxc-tcept"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBackListener, new HashMap(), "");
        }
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Any result other than Yes leaves the rows unchanged. Org and project are read again from
        // the model when the callback fires.
        if ("gxswyt".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            DynamicObject taxorg = (DynamicObject) getModel().getValue(ORG);
            DynamicObject taxproject = (DynamicObject) getModel().getValue(PROJECT);
            // 引用最新的税务业态规则
            gxswyt(taxproject.getLong("id"), taxorg.getLong("id"));
        }
    }

    /**
     * 引用税务业态
     */
    private void gxswyt(long projectId, long orgid) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        if(entryEntity.size()==0){
            return;
        }
        // 查询可用的规则配置
        DynamicObject usableRule =
                ruleConfigService.queryOneFitRuleByProject(orgid, projectId);
        // 房间缺失税务业态
        List<String> unmatchedRooms = new ArrayList<>();
        // 房间匹配到多个税务业态
        List<String> ambiguousRooms = new ArrayList<>();
        // conditions stays null when no rule config fits the org and project; setTaxState then
        // assigns nothing.
        List<RulesDto> conditions = Optional.ofNullable(usableRule).map(s -> ruleConfigService.loadRuleConfig(usableRule)).orElse(null);
        // 更新选中行的税务业态
        EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        getModel().beginInit();
        if (selectRows != null && selectRows.length != 0) {
            for (int i : selectRows) {
                DynamicObject row = entryEntity.get(i);
                // The state is cleared before matching, so an earlier value cannot survive a
                // failed or ambiguous match.
                getModel().setValue(TAXSTATE, null, i);
                setTaxState(conditions, row, i, unmatchedRooms, ambiguousRooms);
            }
        } else {
            // 更新全部的税务业态
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                getModel().setValue(TAXSTATE, null, i);
                setTaxState(conditions, row, i, unmatchedRooms, ambiguousRooms);
            }
        }
        StringBuilder tips = new StringBuilder();
        if (!unmatchedRooms.isEmpty()) {
            tips.append(unmatchedRooms.toString()).append(ResManager.loadKDString("税务业态判断为空；", "IncomeBookEditPlugin_16","taxc-tcept")).append("\n");
        }
        // With no usable rules, every handled row is left empty and only this message explains
        // why.
        if (conditions == null || conditions.isEmpty()) {
            tips.append(ResManager.loadKDString("无可用的项目规则。", "IncomeBookEditPlugin_17","taxc-tcept")).append("\n");
        }
        if (!ambiguousRooms.isEmpty()) {
            tips.append(ambiguousRooms.toString()).append(ResManager.loadKDString("税务业态判断为多个值，系统赋值为空；","IncomeBookEditPlugin_18","taxc-tcept")).append("\n");
        }
        if (StringUtil.isNotEmpty(tips.toString())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "IncomeBookEditPlugin_19","taxc-tcept"));
            tips.append(ResManager.loadKDString("请手工编辑“税务业态”。", "IncomeBookEditPlugin_20","taxc-tcept"));
            // The toast offers only a Cancel button, relabelled as close, and passes no callback
            // listener.
            getView().showConfirm(ResManager.loadKDString("错误提示", "IncomeBookEditPlugin_21","taxc-tcept"), tips.toString(),
                    MessageBoxOptions.Toast, ConfirmTypes.Default,
                    null, btnNameMaps, null);
        }
        getModel().endInit();
        // 设置是否计税禁用状态
        controlSfjsEnable();
        // Redraws the grid so the values set between beginInit and endInit become visible.
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Matches one row against the rules. Rooms with no match go into unmatchedRooms and rooms with
     * several matches go into ambiguousRooms.
     */
    private void setTaxState(List<RulesDto> conditions, DynamicObject row, int index, List<String> unmatchedRooms, List<String> ambiguousRooms) {
        if (conditions != null && !conditions.isEmpty()) {
            Long xsytId = (Long) row.get("salestate.id");
            BigDecimal hz = row.getBigDecimal("goodsvalue");
            BigDecimal jzmj = row.getBigDecimal("floorarea");
            String kszc = row.getString("holdstate");
            Date qyrq = row.getDate("signingdate");
            BigDecimal price = (jzmj != null && jzmj.compareTo(BigDecimal.ZERO) > 0) ? hz.divide(jzmj, 2, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
            List<String> taxstates = ruleConfigService.getSaleStateByRuleConfig(xsytId, kszc, qyrq, conditions, jzmj, hz, price, BigDecimal.ZERO);
            // The rule lookup has already run, but a row with no room returns here: it is neither
            // assigned nor listed, so after gxswyt it keeps an empty state.
            if (row.get("roombasedata") == null) {
                return;
            }
            String roomName = row.getString("roombasedata.name");
            // No match lists the room as unmatched, several matches list it as ambiguous, and
            // exactly one match sets the state; whethertax then becomes "no" for un_calc_state and
            // "yes" for any other state.
            if (taxstates == null || taxstates.isEmpty()) {
                unmatchedRooms.add(roomName);
            } else if (taxstates.size() == 1) {
                // 单个税务业态，赋值给实体
                getModel().setValue(TAXSTATE, taxstates.get(0), index);
                //同步更改是否计税
                if (TaxStateEnum.UN_CALC_STATE.getCode().equals(taxstates.get(0))) {
                    getModel().setValue(WHETHERTAX, "no", index);
                } else {
                    getModel().setValue(WHETHERTAX, "yes", index);
                }
            } else {
                // 多个税务业态，给出提示
                ambiguousRooms.add(roomName);
            }
        }
    }


    /**
     * 判断“清算分期”和“税务业态”是否为空
     */
    private String getMsgTip(long clearperiodCount, long taxstateCount) {
        StringBuilder builder = new StringBuilder();
        if (clearperiodCount > 0) {
            builder.append(String.format(ResManager.loadKDString("房间未录入“清算分期”（房间数量：%s个）。", "IncomeBookEditPlugin_5","taxc-tcept"), clearperiodCount));
            builder.append("\t\n");
        }
        if (taxstateCount > 0) {
            builder.append(String.format(ResManager.loadKDString("房间未录入“税务业态”（房间数量：%s个）。", "IncomeBookEditPlugin_6","taxc-tcept"), taxstateCount));
            builder.append("\t\n");
        }
        return builder.toString();
    }

    /**
     * 超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("roombasedata".equals(fieldName)) {
            EntryGrid source = (EntryGrid) evt.getSource();
            int[] selectRows = source.getSelectRows();
            DynamicObject object = source.getModel().getEntryEntity(ENTRYENTITY).get(selectRows[0]);
            String entryId = object.getDynamicObject("roombasedata").getString("id");
            long pkId = getModel().getDataEntity().getLong("id");
            QFilter filter = new QFilter("bizid", "=", pkId).and(new QFilter("bizrowtype", "=", entryId));
            Map<String, Object> customParams = new HashMap<>(16);
            // The filter is sent to the pop-up as a serialized string in its custom parameters.
            customParams.put("adjustQFilter", filter.toSerializedString());
            PageShowCommon.showForm(ShowType.Modal, "tcept_adj_record_show", getView(), customParams, this);
        }
    }

    /**
     * 当窗口关闭时执行回调。
     * @param event 参数event封装了页面关闭的参数数据。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Applies the pop-up's returned value to one field, named by editfields, on the selected
        // rows or on all rows.
        if (TCEPT_BATCH_BOOK_EDIT.equals(event.getActionId())) {
            Map<String,Object> returnData = (Map<String,Object>)this.getView().getReturnData();
            // Read once: a pop-up closed without OK sets nothing, so the last batch must not stay.
            this.getView().setReturnData(null);
            if (returnData != null) {
                String editfields =  (String) returnData.get("editfields");
                String clearperiod = (String) returnData.get("clearperiod");
                String taxstate = (String) returnData.get("taxstate");
                String whethertax = (String) returnData.get("whethertax");
                JSONArray selectRows = (JSONArray) returnData.get("selectRows");
                isBatchEdit = true;
                // editfields "clearperiod" takes the clearperiod value and "taxstate" takes the
                // taxstate value; any other key falls through to the whethertax value.
                String value = CLEARPERIOD.equals(editfields) ? clearperiod : TAXSTATE.equals(editfields) ? taxstate : whethertax;
                IDataModel model = getModel();
                // Row indexes arrive as JSONArray elements and are cast to int for setValue.
                if (selectRows!=null && selectRows.size()>0){
                    // 选中行批量编辑
                    if ("whethertax".equals(editfields)) {
                        selectRows.stream().forEach(s -> {
                            // whethertax is changed only on rows whose tax state is un_calc_state,
                            // because every other state keeps it locked to "yes".
                            if (TaxStateEnum.UN_CALC_STATE.getCode().equals(model.getValue("taxstate",(int)s))) {
                                model.setValue(editfields, value, (int)s);
                            }
                        });
                    } else {
                        selectRows.stream().forEach(s -> model.setValue(editfields, value, (int)s));
                    }
                } else {
                    // 全部行批量编辑
                    DynamicObjectCollection entity = model.getEntryEntity(ENTRYENTITY);
                    if ("whethertax".equals(editfields)) {
                        entity.stream().forEach(s -> {
                            // seq is 1-based, so seq minus 1 gives the model row index; for
                            // example seq 3 writes row 2.
                            if (TaxStateEnum.UN_CALC_STATE.getCode().equals(model.getValue("taxstate",s.getInt("seq") - 1))) {
                                model.setValue(editfields, value, s.getInt("seq") - 1);
                            }
                        });
                    } else {
                        entity.stream().forEach(s -> model.setValue(editfields, value, s.getInt("seq") - 1));
                    }
                }
                //(批量)修改税务业态影响是否计税时，记录修改日志
                this.getView().getPageCache().putBigObject(RECORD_DATA, SerializationUtils.toJsonString(taxStateRecordDatas));
                isBatchEdit = false;
            }
        }
    }

    /**
     * Builds an unsaved tcept_adj_record tied to tcept_income_book, stamped with the current user
     * id and time; the save branch collects and saves them.
     */
    public DynamicObject recordValue(Long bizid, String bizfield, String bizrowtype, String beforevalue, String aftervalue){
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcept_adj_record");
        object.set("biztable", "tcept_income_book");
        object.set("bizid", bizid);
        object.set("bizfield", bizfield);
        object.set("bizrowtype", bizrowtype);
        object.set("beforevalue", beforevalue);
        object.set("aftervalue", aftervalue);
        object.set("updateor", RequestContext.get().getUserId());
        object.set("updatetime", new Date());
        return object;
    }

    /**
     * Builds a string map for the cached change log; its keys must match the ones the save branch
     * reads back.
     */
    public Map<String, String> getMap(String bizid, String bizfield, String bizrowtype, String beforevalue, String aftervalue){
        Map<String, String> data = new HashMap<>(16);
        data.put("bizid", bizid);
        data.put("bizfield", bizfield);
        data.put("bizrowtype", bizrowtype);
        data.put("beforevalue", beforevalue);
        data.put("aftervalue", aftervalue);
        return data;
    }

    /**
     * 重置底稿数据。
     */
    private boolean loadBizData() {
        isRecalcing = Boolean.TRUE;
        getModel().deleteEntryData(ENTRYENTITY);
        getView().getPageCache().removeBigObject(RECORD_DATA);
        taxStateRecordDatas.clear();
        long orgId = getModelObjLongId(ORG);
        long projectId = getModelObjLongId(PROJECT);
        long schemeId = getModelObjLongId(SCHEME);
        String version = (String)getModel().getValue(VERSION);
        //仅在未填写：主体组织、房地产项目、方案、适用版本时通过提示告知用户
        if (orgId == 0 || schemeId == 0 || projectId == 0 || version==null || version.length()==0) {
            getView().showTipNotification(ResManager.loadKDString("请填写基本信息。", "IncomeBookEditPlugin_13","taxc-tcept"));
            isRecalcing = Boolean.FALSE;
            return false;
        }
        // 查询可用的规则配置
        DynamicObject ruleConfig =
                ruleConfigService.queryOneFitRuleByProject(orgId, projectId);
        // 根据方案和适用版本查询收入版本
        Long incomeVer = SchemaDataService.queryVersionEntryIncomeVer(schemeId,version);
        List<RulesDto> conditions = Optional.ofNullable(ruleConfig).map(s -> ruleConfigService.loadRuleConfig(ruleConfig)).orElseGet(() -> null);
        // 从收入信息台账取数，根据主体组织和项目取，依据字段版本
        QFilter orgFilter = new QFilter("taxorg", "=", orgId);
        QFilter projectFilter = new QFilter("room.taxproject", "=", projectId);
        // orgFilter is changed in place, so the query filters on org and income version together,
        // plus project through projectFilter.
        orgFilter.and("version", "=", incomeVer);
        // Each ledger column is copied into the entry field of the same row below, for example hz
        // into goodsvalue and jzmj into floorarea.
        DynamicObjectCollection roomRevenue = QueryServiceHelper.query("tdm_room_revenue",
                "room.id,room.name,fxsyt.id,jzmp,kszc,jzmj,scmj,zgrq,qyrq,hz,qybhsze,qyhsze,hk",
                new QFilter[] {orgFilter, projectFilter});
        if (!CollectionUtils.isEmpty(roomRevenue)) {
            getModel().beginInit();
            // Creates all rows at once; index walks them in query order.
            getModel().batchCreateNewEntryRow(ENTRYENTITY, roomRevenue.size());
            int index = 0;
            // 房间缺失税务业态
            List<String> unmatchedRooms = new ArrayList<>();
            // 房间匹配到多个税务业态
            List<String> ambiguousRooms = new ArrayList<>();
            for (DynamicObject object : roomRevenue) {
                // Each row starts with no clearing period and no whethertax, and only a single
                // rule match sets tax state and whethertax.
                getModel().setValue(CLEARPERIOD, null, index);
                getModel().setValue("roombasedata", object.get("room.id"), index);
                getModel().setValue("salestate", object.get("fxsyt.id"), index);
                getModel().setValue("decorationtype", object.get("jzmp"), index);
                getModel().setValue("holdstate", object.get("kszc"), index);
                getModel().setValue("floorarea", object.get("jzmj"), index);
                getModel().setValue("actualarea", object.get("scmj"), index);
                getModel().setValue("finishdate", object.get("zgrq"), index);
                getModel().setValue("signingdate", object.get("qyrq"), index);
                getModel().setValue("goodsvalue", object.get("hz"), index);
                getModel().setValue("extaxamount", object.get("qybhsze"), index);
                getModel().setValue("intaxamount", object.get("qyhsze"), index);
                getModel().setValue("returnedmoney", object.get("hk"), index);
                // 清空是否计税
                getModel().setValue(WHETHERTAX, null, index);
                // 根据规则进行税务业态转换
                if (conditions != null && !conditions.isEmpty()) {
                    Long xsytId = (Long) object.get("fxsyt.id");
                    BigDecimal hz = object.getBigDecimal("hz");
                    BigDecimal jzmj = object.getBigDecimal("jzmj");
                    String kszc = object.getString("kszc");
                    Date qyrq = object.getDate("qyrq");
                    // Uses the same price rule as setTaxState: value over area, two decimals,
                    // HALF_UP, and 0 for a missing or non-positive area.
                    BigDecimal price = (jzmj != null && jzmj.compareTo(BigDecimal.ZERO) > 0) ? hz.divide(jzmj, 2, RoundingMode.HALF_UP)
                            : BigDecimal.ZERO;
                    List<String> taxstates = ruleConfigService.getSaleStateByRuleConfig(xsytId, kszc, qyrq, conditions, jzmj, hz, price, BigDecimal.ZERO);
                    if (taxstates == null || taxstates.isEmpty()) {
                        unmatchedRooms.add(object.getString("room.name"));
                    } else if (taxstates.size() == 1) {
                        // 单个税务业态，赋值给实体
                        getModel().setValue(TAXSTATE, taxstates.get(0), index);
                        //同步更改是否计税
                        if (TaxStateEnum.UN_CALC_STATE.getCode().equals(taxstates.get(0))) {
                            getModel().setValue(WHETHERTAX, "no", index);
                        } else {
                            getModel().setValue(WHETHERTAX, "yes", index);
                        }
                    } else {
                        // 多个税务业态，给出提示
                        ambiguousRooms.add(object.getString("room.name"));
                    }
                }
                index++;
            }
            StringBuilder tips = new StringBuilder();
            if (!unmatchedRooms.isEmpty()) {
                tips.append(unmatchedRooms.toString()).append(ResManager.loadKDString("税务业态判断为空；", "IncomeBookEditPlugin_7","taxc-tcept")).append("\n");
            }
            // The no-rules message is added whenever rows were loaded but no usable rule exists,
            // and every row then has an empty tax state.
            if (conditions == null || conditions.isEmpty()) {
                tips.append(ResManager.loadKDString("无可用的项目规则。", "IncomeBookEditPlugin_14","taxc-tcept")).append("\n");
            }
            if (!ambiguousRooms.isEmpty()) {
                tips.append(ambiguousRooms.toString()).append(ResManager.loadKDString("税务业态判断为多个值，系统赋值为空；", "IncomeBookEditPlugin_8","taxc-tcept")).append("\n");
            }
            if (StringUtil.isNotEmpty(tips.toString())) {
                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "IncomeBookEditPlugin_11","taxc-tcept"));
                tips.append(ResManager.loadKDString("请手工编辑“税务业态”。", "IncomeBookEditPlugin_10","taxc-tcept"));
                getView().showConfirm(ResManager.loadKDString("错误提示", "IncomeBookEditPlugin_9","taxc-tcept"), tips.toString(),
                        MessageBoxOptions.Toast, ConfirmTypes.Default,
                        null, btnNameMaps, null);
            }
            // After endInit the recalculation flag is reset and the whethertax lock is applied
            // from the new tax states.
            getModel().endInit();
        }

        // 设置为非重算状态
        isRecalcing = Boolean.FALSE;

        // 设置是否计税禁用状态
        controlSfjsEnable();
        // Redraws the grid even when no rows were found, so the cleared grid shows.
        getView().updateView(ENTRYENTITY);
        return true;
    }
}
