/*
 * Fills the cost-split step page's two entry grids: "entryentity" holds amounts per cost item and
 * period, and "entryentity1" holds amounts per cost item and category. On new data it recalculates
 * both grids from the step-1 and step-2 views held by the parent page, or it reloads them from a
 * saved draft. Manual adjustments live as a JSON list in the parent page cache under
 * "AdjustRecordDto". Clicking an amount link in "entryentity" opens an adjustment popup; the
 * record it returns is merged into that cache, the "adjust_fire" flag is set, and the page
 * reloads. Cells that have adjustments are highlighted, period columns beyond the clear period are
 * hidden, and links are removed from the total row and from non-leaf rows.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.CostSplitParamsDto;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;

/**
 * Gets hyperlink clicks from the "entryentity" grid and reports "ptzztaxamount" through
 * getAnyPeriodKey to the base rate form.
 */
public class CostSplitTableFormPlugin extends AbstractCostSplitRateForm implements BeforeF7SelectListener, HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid reportlist = (EntryGrid) this.getView().getControl("entryentity");
        // Without this registration hyperLinkClick would never fire for the amount cells of
        // "entryentity".
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        // The package-data listener lets packageData decide, cell by cell, which fields lose their
        // hyperlink before the grid is rendered.
        entryentity.addPackageDataListener(event -> packageData(event));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadPageData();
    }

    private void loadPageData() {
        // org, project and scheme arrive as strings and are only parsed to long in the
        // recalculation branch, so a missing value fails there with a parse error.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object mainbillpk = customParams.get("mainbillpk");
        String project = (String) customParams.get("project");
        String org = (String) customParams.get("org");
        String scheme = (String) customParams.get("scheme");

        DynamicObjectCollection entryentityFqj = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection entryentityFswyt = this.getModel().getEntryEntity("entryentity1");
        int clearperiod = Integer.parseInt(getClearPeriod());
        String swqsytfl = getSwqsytfl();
        // Recalculation runs when no saved draft key exists, or when the page is editable and one
        // of the parent cache change flags is set; in view status a saved draft is always reloaded
        // as stored.
        if (mainbillpk == null || (!isViewStatus() && isNeedRecalc())) {
            // 有基础数据变更--需要根据上游数据计算
            String step1PageId = (String) customParams.get("pageid_step1");
            String step2PageId = (String) customParams.get("pageid_step2");
            String version = (String) customParams.get("version");
            // 1.根据上一步的成本项目匹配表+关联分录计算费用表
            IFormView step1View = getParentView().getView(step1PageId);
            DynamicObjectCollection entryentity = step1View.getModel().getEntryEntity("entryentity");
            Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap = CostSplitDraftService.getCbxmFqjFtbl(clearperiod, entryentity);

            // 2.根据上一步的成本项目对照表计算费用数额
            IFormView step2View = getParentView().getView(step2PageId);
            DynamicObjectCollection entryentity2 = step2View.getModel().getEntryEntity("entryentity");
            Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl = CostSplitDraftService.getCbxmFswytFtbl(entryentity2);

            // Cached manual adjustments go into the calculation so the recomputed amounts include
            // them.
            List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();
            // 3.费用表 - 重新计算
            List<Map<String, Object>> fqjTable = loadFqjTable(clearperiod, cbxmFqjFtblMap, Long.parseLong(org), Long.parseLong(project)
                    , Long.parseLong(scheme), version, adjustRecordDtos);

            // 4.费用数额表 - 重新计算
            loadFqnswytTable(Long.parseLong(scheme), clearperiod, cbxmFswytFtbl, fqjTable);
        } else {
            DynamicObject draftDataByPk = CostSplitDraftService.getDraftDataByPk(mainbillpk.toString());
            //从库加载数据到表单
            //1.费用分类交集表
            DynamicObjectCollection draftEntry2 = draftDataByPk.getDynamicObjectCollection("entryentity2");
            // Collects the parent ids of all cost items; a row counts as last level only when its
            // own cost item is nobody's parent. Example: if item 5 has parent 3, row 3 gets
            // lastlevel false and row 5 true.
            Set<Long> parentidSet = draftEntry2.stream().map(row -> row.getDynamicObject("costitem2")).filter(item -> item != null).map(item -> item.getLong("parent_id")).collect(Collectors.toSet());
            CostSplitDraftService.paddingDataDbToForm(entryentityFqj, draftEntry2, "rowid2", "period2", CostSplitFieldMappingEnum.getAllConvertColumnByForm("tcept_cost_split_table_fqj"),
                    (formObj, dbObj) -> {
                        formObj.set("lastlevel", !parentidSet.contains(dbObj.getLong("costitem2.id")));
                        formObj.set("costitemname", CostSplitDraftService.formatCostItemName(dbObj.getString("costitem2.name"), dbObj.getInt("costitem2.level")));
                    }
            );
            //2.费用数额表
            DynamicObjectCollection draftEntry3 = draftDataByPk.getDynamicObjectCollection("entryentity3");
            CostSplitDraftService.paddingDataDbToForm(entryentityFswyt, draftEntry3, "rowid3", "period3", CostSplitFieldMappingEnum.getAllConvertColumnByForm("tcept_cost_split_table_fswyt")
                    , (formObj, dbObj) -> {
                        formObj.set("costitemname1", CostSplitDraftService.formatCostItemName(dbObj.getString("costitem3.name"), dbObj.getInt("costitem3.level")));
                    }
            );
            // The total row is the one with no cost item, and only the first such row gets the
            // localized total label.
            Optional<DynamicObject> fqjTotalRow = entryentityFqj.stream().filter(row -> row.get("costitem") == null).findFirst();
            if (fqjTotalRow.isPresent()) {
                fqjTotalRow.get().set("costitemname", ResManager.loadKDString("合计", "CostSplitTableFormPlugin_0", "taxc-tcept", new Object[0]));
            }

            Optional<DynamicObject> fswytTotalRow = entryentityFswyt.stream().filter(row -> row.get("costitem1") == null).findFirst();
            if (fswytTotalRow.isPresent()) {
                fswytTotalRow.get().set("costitemname1", ResManager.loadKDString("合计", "CostSplitTableFormPlugin_0", "taxc-tcept", new Object[0]));
            }
        }
        //3.设置单据行可见性和行高亮
        setFeildsVisible(clearperiod, swqsytfl);
        // Highlighting has to come after the rows are filled, because it maps cost item ids to the
        // current grid row indexes.
        setCellHighLight();
        this.getView().updateView();
    }

    private boolean isNeedRecalc() {
        // Each flag is the string "1" when set, and any single set flag forces a recalculation.
        String manualInfoChange = getParentView().getPageCache().get("manualinfochange");
        String recalcChange = getParentView().getPageCache().get("recalcchange");
        String adjust_fire = getParentView().getPageCache().get("adjust_fire");
        return "1".equals(manualInfoChange) || "1".equals(recalcChange) || "1".equals(adjust_fire);
    }

    private IFormView getParentView() {
        IFormView parentView = getView().getParentView();
        // With no parent view the step views and page cache are unreachable, so the user is told
        // the page expired and should be refreshed.
        if (parentView == null) {
            throw new KDBizException(ResManager.loadKDString("页面已过期，请刷新页面。", "CostSplitTableFormPlugin_1", "taxc-tcept", new Object[]{}));
        }
        return parentView;
    }

    private void setFeildsVisible(int clearperiod, String swqsytfl) {
        //1. 根据清算期数设置各期可见性，先隐藏超出清算期数的列
        int maxPeriod = getMaxPeriod();
        // Example: clearperiod 3 with a max of 10 hides column groups 4 to 10 and shows groups 1
        // to 3.
        for (int i = clearperiod + 1; i <= maxPeriod; i++) {
            this.getView().setVisible(Boolean.FALSE, "entryfield1groupap" + i, "entryfieldgroupap" + i);
        }
        for (int i = 1; i <= clearperiod; i++) {
            this.getView().setVisible(Boolean.TRUE, "entryfield1groupap" + i, "entryfieldgroupap" + i);
        }
        //2. 根据swqsytfl设置各期列的可见性
        for (int i = 1; i <= clearperiod; i++) {
            // A swqsytfl of "0" shows only the qtlxfc columns and "2" shows only the fptzz
            // columns; any other value, null included, shows both.
            if ("0".equals(swqsytfl)) {
                this.getView().setVisible(Boolean.TRUE, "qtlxfctaxamount" + i, "qtlxfcnotaxamount" + i);
                this.getView().setVisible(Boolean.FALSE, "fptzztaxamount" + i, "fptzznotaxamount" + i);
            } else if ("2".equals(swqsytfl)) {
                this.getView().setVisible(Boolean.FALSE, "qtlxfctaxamount" + i, "qtlxfcnotaxamount" + i);
                this.getView().setVisible(Boolean.TRUE, "fptzztaxamount" + i, "fptzznotaxamount" + i);
            } else {
                this.getView().setVisible(Boolean.TRUE, "qtlxfctaxamount" + i, "qtlxfcnotaxamount" + i);
                this.getView().setVisible(Boolean.TRUE, "fptzztaxamount" + i, "fptzznotaxamount" + i);
            }
        }
    }

    private void setCellHighLight() {
        Object tzDetailBizId = getTzDetailBizId();
        if (tzDetailBizId != null) {
            List<AdjustRecordDto> objects = getAdjustRecordDtos();
            if (objects != null) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                // Maps each cost item id to its zero-based row index, since seq is one-based; if
                // two rows share an id, the first one is kept.
                Map<String, Integer> rowindexMap = entryentity.stream().collect(Collectors.toMap(row -> row.getString("costitem.id"), row -> row.getInt("seq") - 1, (existing, replacement) -> existing));
                // Groups adjustments by subbizid, bizfield and convertkey joined together, so each
                // adjusted cell is one group and is colored once, using its earliest record after
                // the ascending updatetime sort.
                Map<String, List<AdjustRecordDto>> collect = objects.stream().collect(Collectors.groupingBy(record -> record.getSubbizid() + record.getBizfield() + record.getConvertkey()));
                for (Map.Entry<String, List<AdjustRecordDto>> entry : collect.entrySet()) {
                    entry.getValue().sort(Comparator.comparing(record -> record.getUpdatetime()));
                    AdjustRecordDto first = entry.getValue().get(0);
                    String subbizid = first.getSubbizid().toString();
                    if (rowindexMap.containsKey(subbizid)) {
                        String period = first.getConvertkey();
                        String bizfield = first.getBizfield();
                        // The cell key is the business field plus the column suffix mapped from
                        // the period code, for example a taxamount field with the suffix of its
                        // period.
                        String suffix = CostSplitDraftService.getSuffixByPeriod(period);
                        MetadataUtil.setCellColor(entryGrid, rowindexMap.get(subbizid), bizfield + suffix, "#DCFAE4");
                    }
                }
            }
        }
    }

    public void packageData(PackageDataEvent e) {
        FieldEdit fieldEdit = (FieldEdit) e.getSource();
        String key = fieldEdit.getKey();
        // The total row is detected by its formatted name equal to the localized total text; both
        // it and every non-leaf row lose links on all amount fields, so only leaf rows can open
        // the adjustment popup.
        if (key.equals("costitemname") && ResManager.loadKDString("合计", "CostSplitTableFormPlugin_0", "taxc-tcept", new Object[0]).equals(e.getFormatValue())) {
            ArrayList<String> list = getAllFieldControl();
            e.getNoLinkKey().addAll(list);
        } else if (!e.getRowData().getBoolean("lastlevel")) {
            ArrayList<String> list = getAllFieldControl();
            e.getNoLinkKey().addAll(list);
        }
    }

    private ArrayList<String> getAllFieldControl() {
        ArrayList<String> list = new ArrayList<>();
        // Covers suffixes 1 to 10 only, giving 20 keys in all.
        for (int i = 1; i < 11; i++) {
            list.add("taxamount" + i);
            list.add("notaxamount" + i);
        }
        return list;
    }

    @Override
    public String getAnyPeriodKey() {
        return "ptzztaxamount";
    }

    private void loadFqnswytTable(Long scheme, int clearperiod, Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl, List<Map<String, Object>> fqjTable) {
        // The scheme's deepest cost-item level is passed to the category calculation together with
        // the per-period amount table.
        int maxCostLevel = SchemaDataService.querySchemeCostItemLevel(scheme);
        List<Map<String, Object>> fswytTable = CostSplitDraftService.calcCbftbFswyt(maxCostLevel, clearperiod, cbxmFswytFtbl, fqjTable);
        IDataModel model = this.getModel();
        // Old rows are cleared and new rows created in one batch, and the cell writes sit between
        // beginInit and endInit so they count as initialization rather than user edits.
        model.deleteEntryData("entryentity1");
        if (fswytTable.size() > 0) {
            model.batchCreateNewEntryRow("entryentity1", fswytTable.size());
            model.beginInit();
            int rowIndex = 0;
            for (Map<String, Object> map : fswytTable) {
                model.setValue("costitem1", map.get("costitem1"), rowIndex);
                model.setValue("rowid1", map.get("rowid1"), rowIndex);
                model.setValue("costitemname1", map.get("costitemname1"), rowIndex);

                // Only periods 1 to clearperiod are written, with four tax/no-tax column pairs per
                // period.
                for (int i = 1; i <= clearperiod; i++) {
                    model.setValue("ptzztaxamount" + i, map.get("ptzztaxamount" + i), rowIndex);
                    model.setValue("ptzznotaxamount" + i, map.get("ptzznotaxamount" + i), rowIndex);

                    model.setValue("fptzztaxamount" + i, map.get("fptzztaxamount" + i), rowIndex);
                    model.setValue("fptzznotaxamount" + i, map.get("fptzznotaxamount" + i), rowIndex);

                    model.setValue("qtlxfctaxamount" + i, map.get("qtlxfctaxamount" + i), rowIndex);
                    model.setValue("qtlxfcnotaxamount" + i, map.get("qtlxfcnotaxamount" + i), rowIndex);

                    model.setValue("fqsyttaxamount" + i, map.get("fqsyttaxamount" + i), rowIndex);
                    model.setValue("fqsytnotaxamount" + i, map.get("fqsytnotaxamount" + i), rowIndex);
                }
                rowIndex++;
            }
            model.endInit();
        }
    }

    private List<Map<String, Object>> loadFqjTable(int clearperiod, Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap, Long org, Long project, Long scheme, String version, List<AdjustRecordDto> adjustRecordDtos) {
        Object bizid = getTzDetailBizId();
        CostSplitParamsDto costSplitCalcDto = new CostSplitParamsDto(org, project, scheme, version, clearperiod);
        // The adjustment records and the draft key are passed in so the calculation can apply the
        // cached manual adjustments.
        List<Map<String, Object>> fqjTable = CostSplitDraftService.calcCbftbFqj(cbxmFqjFtblMap, false, bizid, adjustRecordDtos, costSplitCalcDto);
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        int rowIndex = 0;
        if (fqjTable.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", fqjTable.size());
            for (Map<String, Object> map : fqjTable) {
                model.setValue("costitem", map.get("costitem"), rowIndex);
                model.setValue("rowid", map.get("rowid"), rowIndex);
                Object costitemname = map.get("costitemname");
                model.setValue("costitemname", costitemname, rowIndex);
                model.setValue("lastlevel", map.get("lastlevel"), rowIndex);

                // The loop starts at 0, so the period-0 columns are filled too, unlike the
                // category table, which starts at 1.
                for (int i = 0; i <= clearperiod; i++) {
                    model.setValue("taxamount" + i, map.get("taxamount" + i), rowIndex);
                    model.setValue("notaxamount" + i, map.get("notaxamount" + i), rowIndex);
                }
                rowIndex++;
            }
        }
        model.endInit();
        return fqjTable;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the adjustment popup is handled here, and a return that is not an AdjustRecordDto,
        // such as a cancel, changes nothing.
        if (closedCallBackEvent.getActionId().equals("tcept_adj_record_pop")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof AdjustRecordDto) {
                putAddAdjust((AdjustRecordDto) returnData);
                // The flag is set before the reload so that isNeedRecalc is true and an editable
                // page recalculates with the new adjustment.
                getParentView().getPageCache().put("adjust_fire", "1");
                loadPageData();
            }
        }
    }

    /**
     * Puts the new record in front of the cached ones, sorts them all by updatetime newest first,
     * and writes the JSON back to the parent cache.
     */
    private String putAddAdjust(AdjustRecordDto returnData) {
        List<AdjustRecordDto> objects = getAdjustRecordDtos();
        List<AdjustRecordDto> adjustRecordDtoAarryaList = new ArrayList<>();
        adjustRecordDtoAarryaList.add(returnData);
        adjustRecordDtoAarryaList.addAll(objects);
        adjustRecordDtoAarryaList.sort(Comparator.comparing(AdjustRecordDto::getUpdatetime).reversed());
        String adjustRecordJson = SerializationUtils.toJsonString(adjustRecordDtoAarryaList);
        getParentView().getPageCache().put("AdjustRecordDto", adjustRecordJson);
        return adjustRecordJson;
    }

    private List<AdjustRecordDto> getAdjustRecordDtos() {
        String cache = getParentView().getPageCache().get("AdjustRecordDto");
        // With no cache entry an empty mutable list is returned, so callers can add to it and
        // stream it.
        if (cache == null) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(cache, AdjustRecordDto.class);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        //从字段名中解析期次后缀和业务字段
        String suffix = null;
        String bizfield = "";
        // Splits the column key into a business field and a period suffix. Example: "notaxamount3"
        // gives bizfield "notaxamount" and suffix "3"; a column with neither prefix leaves suffix
        // null and the click is ignored.
        if (fieldName.startsWith("notaxamount")) {
            suffix = fieldName.replace("notaxamount", "");
            bizfield = "notaxamount";
        } else if (fieldName.startsWith("taxamount")) {
            suffix = fieldName.replace("taxamount", "");
            bizfield = "taxamount";
        }
        if (suffix == null) {
            return;
        }
        // The numeric suffix is turned into the period's code, which adjustment records store as
        // their convertkey.
        ClearPeriodEnum byOrder = ClearPeriodEnum.getByOrder(Integer.parseInt(suffix));
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
        //成本项目id作为子业务id
        Object subbizid = rowEntity.get("costitem.id");
        //bizID取这个单据的主键id
        Long bizid = getTzDetailBizId();
        String biztable = "tcept_cost_split_draft_entryentity2";
        String convertkey = byOrder.getCode();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("bizid", bizid);
        customParams.put("subbizid", subbizid);
        customParams.put("biztable", biztable);
        customParams.put("bizfield", bizfield);
        customParams.put("convertkey", convertkey);
        customParams.put(ManualAdjustDetailService.BIZSTATUS, ManualAdjustDetailService.BIZSTATUS_TEMP);

        // The current cell value is sent as a plain string so the popup can show the value before
        // adjustment; the cast needs the cell to hold a BigDecimal.
        customParams.put("originalvalue", ((BigDecimal) getModel().getValue(fieldName, rowIndex)).toPlainString());

        List<AdjustRecordDto> adjustRecordDtos = getAdjustRecordDtos();
        String finalBizfield = bizfield;
        // Keeps only the cached records for this exact cell (same cost item, period code and
        // field) and sends them in cache mode.
        List<AdjustRecordDto> collect = adjustRecordDtos.stream()
                .filter(record -> subbizid.equals(record.getSubbizid()))
                .filter(record -> Objects.equals(convertkey, record.getConvertkey()))
                .filter(record -> Objects.equals(finalBizfield, record.getBizfield()))
                .collect(Collectors.toList());
        String cache = SerializationUtils.toJsonString(collect);

        customParams.put("adjust_cache", cache);
        customParams.put("adjust_model", "cache");

        String billStatus = CostSplitDraftService.getBillStatus(bizid);
        OperationStatus status = OperationStatus.EDIT;
        // When the draft status is "B" or "C" the popup opens read-only, otherwise it opens for
        // editing.
        if ("B".equals(billStatus) || "C".equals(billStatus)) {
            status = OperationStatus.VIEW;
        }
        // Passes this plugin as the callback, whose closedCallBack handles the action id
        // "tcept_adj_record_pop".
        PageShowCommon.showForm(status, ShowType.Modal, "tcept_adj_record_pop", this.getView(), customParams, this);
    }

    private Long getTzDetailBizId() {
        Object mainbillpk = this.getView().getFormShowParameter().getCustomParam("mainbillpk");
        Object tempbillpk = this.getView().getFormShowParameter().getCustomParam("tempbillpk");
        Long bizid = null;
        // Prefers mainbillpk over tempbillpk and treats the literal string "null" as absent; if
        // both are absent the result is null.
        if (mainbillpk != null && !"null".equals(mainbillpk)) {
            bizid = Long.parseLong((String) mainbillpk);
        } else if (tempbillpk != null && !"null".equals(tempbillpk)) {
            bizid = Long.parseLong((String) tempbillpk);
        }
        return bizid;
    }
}
