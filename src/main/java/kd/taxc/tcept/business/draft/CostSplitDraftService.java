/*
 * Builds, recalculates and saves a cost split draft bill that holds per-period split rates,
 * business-type split rates and two computed tables derived from them. calcCbftMxbAllByPk turns
 * the draft's rate entries into maps keyed by cost item and period order. calcCbftbFqj builds the
 * per-period table from cost adjustment data, and calcCbftbFswyt spreads that table over four rate
 * groups; both tables are rolled up level by level and then closed with a total row. reCalcOne and
 * saveFormDataToDraft write the tables into entryentity2 and entryentity3 as one row per source
 * row and period column. Both then run checkBeforeSave and save inside a transaction. The instance
 * methods at the end plug the bill into the desk measure service for copy and recalc.
 */
package kd.taxc.tcept.business.draft;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.CostItemDataService;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.extpoint.ITaxPredicationExtService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * Holds no state besides LOGGER: every calculation is static, and only the interface hooks at the
 * end (bill and form numbers, sync fields, copy, recalc) are instance methods.
 */
public class CostSplitDraftService implements AbstractDeskMeasureService {

    private static final Log LOGGER = LogFactory.getLog(CostSplitDraftService.class);

    /**
     * 分3步收集数据
     */
    public static final int STEP_NUM = 3;

    public static final String STATUS_STEP1 = "1";

    public static final String STATUS_STEP2 = "2";

    public static final String STATUS_STEP3 = "3";

    public static final String MANUAL_INFO_CHANGE_KEY = "manualinfochange";

    public static final String RECALC_CHANGE_KEY = "recalcchange";

    public static final String STEP_FORM1 = "tcept_cost_split_peri_rat";

    public static final String STEP_FORM2 = "tcept_cost_split_taxt_rat";

    public static final String STEP_FORM3 = "tcept_cost_split_table";

    public static final String TCEPT_COST_SPLIT_DRAFT = "tcept_cost_split_draft";

    /**
     * Table name handed to ManualAdjustDetailService to query, delete, persist and copy the manual
     * adjustment records that belong to one draft id.
     */
    public static final String ADJUST_DETAIL_TABLE = "tcept_cost_split_draft_entryentity2";

    //分期间分摊表
    private static final String T_TCEPT_CBFTDG_FQJ_FT = "t_tcept_cbftdg_fqj_ft";

    public static final String ADJUST_CACHE_KEY = "AdjustRecordDto";

    public static final String TCEPT_COST_SPLIT_PAGE = "tcept_cost_split_page";

    /**
     * Scheme field read by getSameClearOfCost when the cost adjustment draft has no value of its
     * own; only the string "1" counts as true.
     */
    public static final String SAMECLEAROFCOST = "sameclearofcost";

    /**
     * 根据页面状态代码，获取对应的单据
     *
     * @param step 步骤
     */
    public static String getPageFormByStep(String step) {
        // A null step, or any code other than "1", "2" or "3", yields null, so callers must handle
        // a missing form.
        if (step != null) {
            switch (step) {
                case STATUS_STEP1:
                    return STEP_FORM1;
                case STATUS_STEP2:
                    return STEP_FORM2;
                case STATUS_STEP3:
                    return STEP_FORM3;
            }
        }
        return null;
    }

    public static String getBillStatus(Long billId) {
        // Null and zero ids skip the query entirely, and a missing bill also yields null rather
        // than an empty status.
        if (billId != null && billId != 0) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCEPT_COST_SPLIT_DRAFT,
                    "billstatus", new QFilter("id", "=", billId).toArray());
            if (dynamicObject != null) {
                return dynamicObject.getString("billstatus");
            }
        }
        return null;
    }

    public static DynamicObject getDraftDataByPk(String bill_id) {
        // Long.parseLong throws NumberFormatException when the id text is null or not numeric.
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(bill_id), TCEPT_COST_SPLIT_DRAFT);
    }

    /**
     * A draft is identified by org, project, scheme and version together; only the id is queried
     * first, and then the full bill with its entries is loaded.
     */
    public static DynamicObject getDraftDataByUniKey(Long orgid, Long projectId, Long schemeId, String version) {
        QFilter org = new QFilter("org", "=", orgid);
        QFilter project = new QFilter("houseproject", "=", projectId);
        QFilter scheme = new QFilter("scheme", "=", schemeId);
        QFilter versionQF = new QFilter("version", "=", version);
        DynamicObject id = QueryServiceHelper.queryOne(TCEPT_COST_SPLIT_DRAFT, "id",
                new QFilter[]{org, project, scheme, versionQF});
        if (id != null) {
            return BusinessDataServiceHelper.loadSingle(id.get("id"), TCEPT_COST_SPLIT_DRAFT);
        }
        return null;
    }

    /**
     * Picks entryentity3 rows whose cost item number equals costitemNumber, then groups them by
     * period3 with the eight split amount fields. The result is keyed by the period3 value, and it
     * is an empty map when no draft matches. costitemNumber must be non-null, because equals is
     * called on it.
     */
    public static Map<Object, Map<String, BigDecimal>> getPeriodTaxTypeSplitTableGroup(Long orgid, Long projectId, Long schemeId, String version, String costitemNumber) {
        DynamicObject incomeAdjDraft = getDraftDataByUniKey(orgid, projectId, schemeId, version);
        if (incomeAdjDraft != null) {
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity3");
            List<DynamicObject> collect = entryentity.stream().filter(a -> costitemNumber.equals(a.getString("costitem3.number"))).collect(Collectors.toList());
            return CollectionTool.listGroupOnceGetOneToGroup(collect, "period3", "ptzztaxamount", "ptzznotaxamount", "fptzztaxamount", "fptzznotaxamount", "qtlxfctaxamount", "qtlxfcnotaxamount", "fqsyttaxamount", "fqsytnotaxamount");
        }
        return new HashMap<>();
    }

    /**
     * When no draft has this id, getDynamicObjectCollection is called on the null result and
     * fails.
     */
    public static DynamicObjectCollection getDraftDataPeriodRateEntryByPk(String bill_id) {
        DynamicObject draftDataByPk = getDraftDataByPk(bill_id);
        return draftDataByPk.getDynamicObjectCollection("entryentity");
    }

    /**
     * Maps a period code to the numeric suffix used in form field names. The total column "00"
     * gives "0", and a code unknown to ClearPeriodEnum also gives "0", so its value lands in the
     * total field. A code whose enum order is 3 gives "3".
     */
    public static String getSuffixByPeriod(String period) {
        if ("00".equals(period)) {
            return "0";
        }
        ClearPeriodEnum byCode = ClearPeriodEnum.getByCode(period);
        return byCode == null ? "0" : byCode.getOrder().toString();
    }

    private static List<String> getSubGroupSuffix(CostSplitFieldMappingEnum costSplitFieldMappingEnum, DynamicObject dynamicObject) {
        String formFieldKeyPreffix = costSplitFieldMappingEnum.getFormFieldKeyPreffix();
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        List<String> groupS = properties.stream()
                .filter(property -> property.getName().startsWith(formFieldKeyPreffix))
                .map(a -> a.getName())
                .collect(Collectors.toList());
        return groupS;

    }

    /**
     * 将数据库数据填充到form表单
     *
     * @param showEntry
     * @param dbRows
     * @param dbRowGroupField
     * @param mappingEnums
     */
    public static void paddingDataDbToForm(DynamicObjectCollection showEntry,
                                           DynamicObjectCollection dbRows,
                                           String dbRowGroupField,
                                           String subGroupField,
                                           List<CostSplitFieldMappingEnum> mappingEnums,
                                           BiConsumer<DynamicObject, DynamicObject> consumer) {
        // Splits the mappings in two: true entries copy one value per form row, false entries are
        // spread over period-suffixed form columns.
        Map<Boolean, List<CostSplitFieldMappingEnum>> mappingEnumsGroup = mappingEnums.stream().collect(Collectors.groupingBy(a -> a.isDirectMap()));
        //注意加上序号
        Map<String, List<DynamicObject>> dbRowGroups = dbRows.stream().collect(Collectors.groupingBy(a -> a.get("seq") + "_" + a.get(dbRowGroupField)));
        //注意按序号排序
        ArrayList<String> sortKeys = getSortKeys(dbRowGroups.keySet());
        for (String key : sortKeys) {
            //按key分组，填充form单据entrys
            List<DynamicObject> value = dbRowGroups.get(key);
            // One form row is added for each group key, in seq order.
            DynamicObject addNew = showEntry.addNew();
            //直接映射字段
            List<CostSplitFieldMappingEnum> directMappingFields = mappingEnumsGroup.get(Boolean.TRUE);
            // The first db row of the group supplies seq and every direct field; the other rows of
            // the group are only read per sub-group below.
            DynamicObject rowDynamicObject = value.get(0);
            addNew.set("seq", rowDynamicObject.get("seq"));
            for (CostSplitFieldMappingEnum directMappingField : directMappingFields) {
                if (addNew.containsProperty(directMappingField.getFormFieldKeyPreffix())) {
                    addNew.set(directMappingField.getFormFieldKeyPreffix(), rowDynamicObject.get(directMappingField.getBillFieldKey()));
                }
            }
            // The consumer runs after direct mapping and before period fields, so it can override
            // direct values or add fields the mapping enums do not cover.
            if (consumer != null) {
                consumer.accept(addNew, rowDynamicObject);
            }
            //按期间分配的字段
            List<CostSplitFieldMappingEnum> notDirectMappingFields = mappingEnumsGroup.get(Boolean.FALSE);
            if (notDirectMappingFields != null && notDirectMappingFields.size() > 0) {
                // Sub-groups are keyed by subGroupField, and getSuffixByPeriod casts that key to
                // String, so the field must hold period code strings.
                Map<Object, List<DynamicObject>> subGroup = value.stream().collect(Collectors.groupingBy(a -> a.get(subGroupField)));
                for (CostSplitFieldMappingEnum notDirectMappingField : notDirectMappingFields) {
                    for (Map.Entry<Object, List<DynamicObject>> subGroupEntry : subGroup.entrySet()) {
                        DynamicObject subDynamicObject = subGroupEntry.getValue().get(0);
                        String suffix = getSuffixByPeriod((String) subGroupEntry.getKey());
                        // Example: a prefix "amt" with a period code whose order is 2 gives form
                        // field "amt2", and the "00" total rows give "amt0".
                        String forField = notDirectMappingField.getFormFieldKeyPreffix() + suffix;
                        // Form fields that do not exist, such as periods beyond the form's
                        // columns, are skipped without error.
                        if (addNew.containsProperty(forField)) {
                            addNew.set(forField, subDynamicObject.get(notDirectMappingField.getBillFieldKey()));
                        }
                    }

                }
            }

        }
    }

    /**
     * Sorts numerically on the text before the first underscore, so "10_x" follows "9_x", where
     * plain string order would put it first. A null seq becomes "null_...", which Integer.valueOf
     * rejects. Equal seqs keep their HashMap order because List.sort is stable.
     */
    private static ArrayList<String> getSortKeys(Set<String> keyset) {
        ArrayList<String> keys = new ArrayList<>(keyset);
        keys.sort((s, v) -> {
            Integer seq1 = Integer.valueOf(s.split("_")[0]);
            Integer seq2 = Integer.valueOf(v.split("_")[0]);
            return seq1.compareTo(seq2);
        });
        return keys;
    }

    /**
     * 计算分期间分摊表
     *
     * @param cbxmFqjFtblMap         分期间分摊表比例数据
     * @param removeManualAdjustData 是否删除人工调整数据
     * @param bizid                  草稿单据主键
     * @param costSplitCalcDto
     * @return
     */
    public static List<Map<String, Object>> calcCbftbFqj(Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap, Boolean removeManualAdjustData, Object bizid, List<AdjustRecordDto> adjustRecordDtos, CostSplitParamsDto costSplitCalcDto) {
        int clearperiod = costSplitCalcDto.getClearperiod();
        Long orgid = costSplitCalcDto.getOrg();
        Long projectId = costSplitCalcDto.getProject();
        Long scheme = costSplitCalcDto.getScheme();
        String version = costSplitCalcDto.getVersion();
        List<Map<String, Object>> result = new ArrayList<>();
        //人工调整涉及的字段
        List<String> changeFields = Arrays.asList("notaxamount", "taxamount");
        //获取三税其他应计算的调整数据 以成本项目和期间为key
        List<Map<String, Object>> stxsTzEntryData = CostAdjustDraftService.getStxsTzEntryData(orgid, projectId, scheme, version);
        // Groups by cost item id, then by clearterm code, so each period loop can fetch its rows
        // in two lookups.
        Map<Long, Map<String, List<Map<String, Object>>>> stxsGroup = listGroupTwice(stxsTzEntryData,
                "costitem", "clearterm");

        //获取成本调整数据，按成本项目分组
        List<Map<String, Object>> cbsgTzEntryData = CostAdjustDraftService.getCbsgTzEntryData(orgid, projectId, scheme, version);
        // costitem1 must be a non-null Long, because Collectors.groupingBy throws on a null key
        // and the cast fails on other types.
        Map<Long, List<Map<String, Object>>> cbsgTzGroup = cbsgTzEntryData.stream().collect(Collectors.groupingBy(a -> (Long) a.get("costitem1"))
        );
        //本表的调整分录，要求删除人工调整数据时不再计入
        Map<String, List<AdjustRecordDto>> adjustDetailMap = removeManualAdjustData ? new HashMap<>() : getAdjustDetailMap(adjustRecordDtos);
        //方案配置的成本项目最大层级
        int maxCostLevel = SchemaDataService.querySchemeCostItemLevel(scheme);
        // In the same-clear branch, per-period amounts come straight from the cost report. In the
        // other branch, the adjustment draft's cost total is spread by period rate.
        Boolean sameclearofcost = getSameClearOfCost(orgid, projectId, scheme, version);
        if (sameclearofcost) {
            calcFqjForSame(maxCostLevel, clearperiod, orgid, projectId, scheme, version,
                    cbxmFqjFtblMap, result, stxsGroup, cbsgTzGroup, adjustDetailMap, changeFields);
        } else {
            calcFqjForNoSame(maxCostLevel, clearperiod, orgid, projectId, scheme, version,
                    cbxmFqjFtblMap, result, stxsGroup, cbsgTzGroup, adjustDetailMap, changeFields);
        }
        //阶梯累加下级至上级节点
        for (int i = maxCostLevel; i > 1; i--) {
            accumulateFqjFtbByLevel(result, i, i - 1, clearperiod);
        }
        // Must come after the rollup, because the total row has no level key and sums only level-1
        // rows, which by then include all lower levels.
        calcHjRow(result, clearperiod);
        return result;
    }

    /**
     * The cost adjustment draft's value takes precedence; the scheme is read only when that value
     * is null or empty.
     */
    private static Boolean getSameClearOfCost(Long orgid, Long projectId, Long scheme, String version) {
        //成本调整底稿上有值取底稿值，否则取方案
        String sameClearOfCost = CostAdjustDraftService.getSameClearOfCost(orgid, projectId, scheme, version);
        if (StringUtils.isNotEmpty(sameClearOfCost)) {
            return "1".equals(sameClearOfCost);
        }
        // A null scheme id, or a scheme that cannot be found, leaves the value null, which counts
        // as false.
        String sameclearofcost = Optional.ofNullable(scheme)
                .map(a -> SchemaDataService.queryScheme(a))
                .map(a -> a.getString(SAMECLEAROFCOST))
                .orElseGet(() -> null);
        return "1".equals(sameclearofcost);
    }

    //按层级缩进成本项目名称
    public static Object formatCostItemName(String name, int level) {
        if (level > 1) {
            for (int i = 0; i < level - 1; i++) {
                name = "\t" + name;
            }
        }
        return name;
    }

    /**
     * Computes each period's amount as: the stxs adjustments for that period, plus the undated
     * cbsg adjustments and the tzqhsje/tzqbhsje total each times the period rate, plus the cbsg
     * adjustments dated to that period, plus manual adjustments on last-level items. Example:
     * total 1000, undated 100, rate 0.4, stxs 5, dated 20 gives 5 + 40 + 400 + 20 = 465.
     */
    private static void calcFqjForNoSame(int maxCostLevel,
                                         int clearperiod,
                                         Long orgid,
                                         Long projectId,
                                         Long scheme,
                                         String version,
                                         Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap,
                                         List<Map<String, Object>> result,
                                         Map<Long, Map<String, List<Map<String, Object>>>> stxsGroup,
                                         Map<Long, List<Map<String, Object>>> cbsgTzGroup,
                                         Map<String, List<AdjustRecordDto>> adjustDetailMap,
                                         List<String> changeFields) {
        //成本合计数据，按成本项目索引
        List<Map<String, Object>> cbHjEntryData = CostAdjustDraftService.getCbHjEntryData(orgid, projectId, scheme, version);
        // Rows without costitem2 are indexed under 0L, and when two rows share an item the merge
        // function keeps the first.
        Map<Long, Map<String, Object>> cbtzmap = cbHjEntryData.stream().collect(Collectors.toMap(a -> {
            DynamicObject b = (DynamicObject) a.get("costitem2");
            return b != null ? b.getLong("id") : 0L;
        }, v -> v, (m, n) -> m));
        // Only items in this set receive manual adjustments in the period loop.
        Set<Object> lastLevelCostItemIdsByUniq = CostReportDataService.getLastLevelCostItemIdsByUniq(orgid, projectId, scheme, version);
        List<DynamicObject> dynamicObjectList = CostReportDataService.queryCostRepItemTreeByPeriod(orgid, projectId, scheme, version, 1);
        //第一个循环按成本项目遍历
        for (DynamicObject costitemObj : dynamicObjectList) {
            // Skips null entries and items deeper than maxCostLevel, matching the level filter
            // that isChangedCostItem applies.
            if (costitemObj == null || costitemObj.getInt("level") >= maxCostLevel + 1)
                continue;
            Long costitemid = costitemObj.getLong("id");
            // An item with no cost total row gets an empty map, so both totals default to zero
            // below.
            Map<String, Object> cbHjEntryDatum = cbtzmap.getOrDefault(costitemid, new HashMap<>());
            Map<String, Object> rowMap = new HashMap<>(32);
            rowMap.put("costitem", costitemid);
            // A fresh rowid is drawn on every calculation, so row ids are not stable across
            // recalculations.
            rowMap.put("rowid", DBUtils.getLongId(T_TCEPT_CBFTDG_FQJ_FT));
            Boolean lastLevel = Boolean.FALSE;
            if (costitemObj != null) {
                int level = costitemObj.getInt("level");
                rowMap.put("costitemname", formatCostItemName(costitemObj.getString("name"), level));
                rowMap.put("parentid", costitemObj.get("parent.id"));
                lastLevel = lastLevelCostItemIdsByUniq.contains(costitemid);
                rowMap.put("level", level);
                rowMap.put("lastlevel", lastLevel);
            }
            BigDecimal sgtzTaxamountTotal = BigDecimal.ZERO;
            BigDecimal sgtzNotaxamountTotal = BigDecimal.ZERO;
            //未指定期间的调整数按比例分摊，指定期间的按期间归集
            List<Map<String, Object>> sgtzList = cbsgTzGroup.get(costitemid);
            Map<String, List<Map<String, Object>>> fqCbsgTzGroup = new HashMap<>();
            if (sgtzList != null) {
                for (Map<String, Object> sgtz : sgtzList) {
                    String fq = (String) sgtz.get("clearterm1");
                    // A null or empty clearterm1 marks an undated adjustment, which is summed and
                    // later split by rate; any other value is collected under that period code.
                    if (StringUtils.isEmpty(fq)) {
                        sgtzTaxamountTotal = sgtzTaxamountTotal.add((BigDecimal) sgtz.get(
                                "sgtzzhsje1"));
                        sgtzNotaxamountTotal = sgtzNotaxamountTotal.add((BigDecimal) sgtz.get(
                                "sgtzzbhsje1"));
                        continue;
                    }
                    List<Map<String, Object>> periodRows = fqCbsgTzGroup.getOrDefault(fq, new ArrayList<>());
                    periodRows.add(sgtz);
                    fqCbsgTzGroup.put(fq, periodRows);
                }
            }
            Map<String, BigDecimal> splitRate = cbxmFqjFtblMap.get(costitemid);
            // Missing keys fall back to zero, so an item without a cost total row still gets its
            // adjustments spread.
            BigDecimal cbhjTaxamountTotal = (BigDecimal) cbHjEntryDatum.getOrDefault("tzqhsje", BigDecimal.ZERO);
            BigDecimal cbhjNotaxamountTotal = (BigDecimal) cbHjEntryDatum.getOrDefault("tzqbhsje", BigDecimal.ZERO);
            //第二个循环按期间遍历
            for (int i = 1; i <= clearperiod; i++) {
                BigDecimal taxamount = BigDecimal.ZERO;
                BigDecimal notaxamount = BigDecimal.ZERO;
                // Every order from 1 to clearperiod must exist in ClearPeriodEnum, otherwise
                // getCode is called on null.
                ClearPeriodEnum periodEnum = ClearPeriodEnum.getByOrder(i);
                String code = periodEnum.getCode();
                //合计累加三税其他数据
                Map<String, List<Map<String, Object>>> stxsItemGroup = stxsGroup.get(costitemid);
                // stxs rows are keyed by period code, and all rows for the item and code are
                // summed in both amount fields.
                if (stxsItemGroup != null && stxsItemGroup.get(code) != null) {
                    List<Map<String, Object>> stxsList = stxsItemGroup.get(code);
                    BigDecimal sgtzzhsje = stxsList.stream()
                            .map(a -> (BigDecimal) a.get("sgtzzhsje"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal sgtzzbhsje = stxsList.stream()
                            .map(a -> (BigDecimal) a.get("sgtzzbhsje"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    taxamount = taxamount.add(sgtzzhsje);
                    notaxamount = notaxamount.add(sgtzzbhsje);
                }
                //按比例分摊待分摊表合计
                if (splitRate != null && splitRate.get("" + i) != null) {
                    BigDecimal rate = splitRate.get("" + i);
                    taxamount = taxamount.add(sgtzTaxamountTotal.multiply(rate));
                    notaxamount = notaxamount.add(sgtzNotaxamountTotal.multiply(rate));
                    taxamount = taxamount.add(cbhjTaxamountTotal.multiply(rate));
                    notaxamount = notaxamount.add(cbhjNotaxamountTotal.multiply(rate));
                }
                // Dated adjustments use the period code as key, the same code that stxs rows use.
                List<Map<String, Object>> fqCbsgTzList = fqCbsgTzGroup.getOrDefault(code, new ArrayList<>());
                //累加指定期间的调整数
                for (Map<String, Object> sgtz : fqCbsgTzList) {
                    taxamount = taxamount.add((BigDecimal) sgtz.get("sgtzzhsje1"));
                    notaxamount = notaxamount.add((BigDecimal) sgtz.get("sgtzzbhsje1"));
                }
                //仅末级成本项目叠加人工调整
                if (lastLevel) {
                    for (String changeField : changeFields) {
                        // Key is the cost item id, then the field name, then the period code; it
                        // must match the subbizid + bizfield + convertkey key built by
                        // getAdjustDetailMap. Only the first record for a key is applied.
                        String key = costitemid.toString() + changeField + code;
                        if (adjustDetailMap.containsKey(key)) {
                            AdjustRecordDto changeData = adjustDetailMap.get(key).get(0);
                            String adjustvalue = changeData.getAdjustvalue();
                            BigDecimal changeAmount = ManualAdjustDetailService.convertBigDecimal(adjustvalue);
                            if ("notaxamount".equals(changeField)) {
                                notaxamount = notaxamount.add(changeAmount);
                            } else if ("taxamount".equals(changeField)) {
                                taxamount = taxamount.add(changeAmount);
                            }
                        }
                    }
                }
                // Columns are suffixed by period order 1..clearperiod; suffix 0 is left for the
                // row total written by calcHjColumn.
                rowMap.put("taxamount" + i, taxamount);
                rowMap.put("notaxamount" + i, notaxamount);
            }
            // Writes taxamount0 and notaxamount0 as the sums of the period columns, which the
            // rollup and the "00" period rows later read.
            calcHjColumn(rowMap, "taxamount", 0, clearperiod);
            calcHjColumn(rowMap, "notaxamount", 0, clearperiod);
            result.add(rowMap);
        }
    }


    /**
     * Same-clear variant: each period starts from the cost report's taxamount and amount for that
     * item and period instead of from a rate share of the cost total. Only undated cbsg
     * adjustments are split by rate. Example: report 300, undated 100, rate 0.5, dated 10, no stxs
     * gives 360.
     */
    private static void calcFqjForSame(int maxCostLevel,
                                       int clearperiod,
                                       Long orgid,
                                       Long projectId,
                                       Long schemeId,
                                       String version,
                                       Map<Long, Map<String, BigDecimal>> cbxmFqjFtblMap,
                                       List<Map<String, Object>> result,
                                       Map<Long, Map<String, List<Map<String, Object>>>> stxsGroup,
                                       Map<Long, List<Map<String, Object>>> cbsgTzGroup,
                                       Map<String, List<AdjustRecordDto>> adjustDetailMap,
                                       List<String> changeFields) {
        //成本报表各期间数据
        DynamicObject costReport = CostReportDataService.queryAllPeriodData(orgid, projectId, schemeId, version);
        // Without a cost report no item rows are produced, and calcCbftbFqj then appends only a
        // zero total row.
        if (costReport != null) {
            DynamicObjectCollection entryentity = costReport.getDynamicObjectCollection("entryentity");
            //以成本项目和期间作为key
            Map<Long, Map<String, DynamicObject>> costReportsPeriodData = new HashMap<>(32);
            for (DynamicObject dynamicObject : entryentity) {
                // Entries are keyed by cost item and by periodnum as a string; a later entry with
                // the same item and periodnum overwrites an earlier one.
                Long costitemId = (Long) dynamicObject.get("costitem.id");
                Map<String, DynamicObject> periodDataMap = costReportsPeriodData.getOrDefault(costitemId, new HashMap<>());
                String periodcount = dynamicObject.getInt("periodnum") + "";
                periodDataMap.put(periodcount, dynamicObject);
                costReportsPeriodData.put(costitemId, periodDataMap);
            }
            List<DynamicObject> costItems = CostReportDataService.queryCostRepItemTreeByPeriod(orgid, projectId, schemeId, version, 1);
            //末级成本项目，用于人工调整
            Set<Object> lastLevelCostItemIdsByUniq = CostReportDataService.getLastLevelCostItemIdsByUniq(orgid, projectId, schemeId, version);
            //循环成本报表
            for (DynamicObject cbbbitem : costItems) {
                int level = cbbbitem.getInt("level");
                if (level >= maxCostLevel + 1) {
                    continue;
                }
                Long costitemid = cbbbitem.getLong("id");
                Boolean lastLevel = lastLevelCostItemIdsByUniq.contains(costitemid);
                //阶梯累加将会用的冗余字段
                Map<String, Object> rowMap = new HashMap<>(32);
                rowMap.put("costitem", costitemid);
                rowMap.put("rowid", DBUtils.getLongId(T_TCEPT_CBFTDG_FQJ_FT));
                rowMap.put("level", level);
                rowMap.put("lastlevel", lastLevel);
                rowMap.put("costitemname", formatCostItemName(cbbbitem.getString("name"), level));
                rowMap.put("parentid", cbbbitem.get("parent.id"));
                BigDecimal sgtzTaxamountTotal = BigDecimal.ZERO;
                BigDecimal sgtzNotaxamountTotal = BigDecimal.ZERO;
                //未指定期间的调整数按比例分摊，指定期间的按期间归集
                List<Map<String, Object>> sgtzList = cbsgTzGroup.get(costitemid);
                Map<String, List<Map<String, Object>>> fqCbsgTzGroup = new HashMap<>();
                if (sgtzList != null) {
                    for (Map<String, Object> sgtz : sgtzList) {
                        String fq = (String) sgtz.get("clearterm1");
                        if (StringUtils.isEmpty(fq)) {
                            sgtzTaxamountTotal = sgtzTaxamountTotal.add((BigDecimal) sgtz.get("sgtzzhsje1"));
                            sgtzNotaxamountTotal = sgtzNotaxamountTotal.add((BigDecimal) sgtz.get("sgtzzbhsje1"));
                            continue;
                        }
                        List<Map<String, Object>> periodRows = fqCbsgTzGroup.getOrDefault(fq, new ArrayList<>());
                        periodRows.add(sgtz);
                        fqCbsgTzGroup.put(fq, periodRows);
                    }
                }
                for (int i = 1; i <= clearperiod; i++) {
                    BigDecimal taxamount = BigDecimal.ZERO;
                    BigDecimal notaxamount = BigDecimal.ZERO;
                    ClearPeriodEnum periodEnum = ClearPeriodEnum.getByOrder(i);
                    String code = periodEnum.getCode();
                    //分期间分摊表开始赋值
                    //汇总成本报表
                    if (costReportsPeriodData.containsKey(costitemid)) {
                        // Looks up by loop index i, so periodnum must hold the period order, not
                        // the code.
                        DynamicObject row = costReportsPeriodData.get(costitemid).get("" + i);
                        if (row != null) {
                            // Replaces the zero start value, so stxs, rate and dated amounts are
                            // added on top of the report figure.
                            taxamount = row.getBigDecimal("taxamount");
                            notaxamount = row.getBigDecimal("amount");
                        }
                    }
                    //合计累加三税其他数据
                    Map<String, List<Map<String, Object>>> stxsItemGroup = stxsGroup.get(costitemid);
                    if (stxsItemGroup != null && stxsItemGroup.get(code) != null) {
                        List<Map<String, Object>> stxsList = stxsItemGroup.get(code);
                        BigDecimal sgtzzhsje = stxsList.stream()
                                .map(a -> (BigDecimal) a.get("sgtzzhsje"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal sgtzzbhsje = stxsList.stream()
                                .map(a -> (BigDecimal) a.get("sgtzzbhsje"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        taxamount = taxamount.add(sgtzzhsje);
                        notaxamount = notaxamount.add(sgtzzbhsje);
                    }
                    //按比例分摊待分摊表合计
                    Map<String, BigDecimal> splitRate = cbxmFqjFtblMap.get(costitemid);
                    if (splitRate != null && splitRate.get("" + i) != null) {
                        BigDecimal rate = splitRate.get("" + i);
                        taxamount = taxamount.add(sgtzTaxamountTotal.multiply(rate));
                        notaxamount = notaxamount.add(sgtzNotaxamountTotal.multiply(rate));
                    }
                    List<Map<String, Object>> fqCbsgTzList = fqCbsgTzGroup.getOrDefault(code, new ArrayList<>());
                    //累加指定期间的调整数
                    for (Map<String, Object> sgtz : fqCbsgTzList) {
                        taxamount = taxamount.add((BigDecimal) sgtz.get("sgtzzhsje1"));
                        notaxamount = notaxamount.add((BigDecimal) sgtz.get("sgtzzbhsje1"));
                    }
                    //仅末级成本项目叠加人工调整
                    if (lastLevel) {
                        for (String changeField : changeFields) {
                            String key = costitemid.toString() + changeField + code;
                            if (adjustDetailMap.containsKey(key)) {
                                AdjustRecordDto changeData = adjustDetailMap.get(key).get(0);
                                String adjustvalue = changeData.getAdjustvalue();
                                BigDecimal changeAmount = ManualAdjustDetailService.convertBigDecimal(adjustvalue);
                                if ("notaxamount".equals(changeField)) {
                                    notaxamount = notaxamount.add(changeAmount);
                                } else if ("taxamount".equals(changeField)) {
                                    taxamount = taxamount.add(changeAmount);
                                }
                            }
                        }
                    }
                    rowMap.put("taxamount" + i, taxamount);
                    rowMap.put("notaxamount" + i, notaxamount);
                }
                calcHjColumn(rowMap, "taxamount", 0, clearperiod);
                calcHjColumn(rowMap, "notaxamount", 0, clearperiod);
                result.add(rowMap);
            }
        }
    }

    /**
     * Replaces each level "to" row's eight split fields for periods 1..clearperiod with the sum
     * over its level "form" children, matched by parentid against costitem1. Rows without children
     * keep their own values. Must run before the total row is appended, because that row has no
     * level key and the Integer unboxing would fail on it.
     */
    private static void accumulateFswytFtbByLevel(
            List<Map<String, Object>> dataMap,
            int form,
            int to,
            int clearperiod
    ) {
        Map<Object, List<Map<String, Object>>> parentidMap = dataMap.stream()
                .filter(a -> (Integer) a.get("level") == form)
                .collect(Collectors.groupingBy(a -> a.get("parentid")));
        List<String> fields = getFswytFtbFieldPrefix();
        for (Map<String, Object> rowMap : dataMap) {
            if ((Integer) rowMap.get("level") == to) {
                Object key = rowMap.get("costitem1");
                List<Map<String, Object>> maps = parentidMap.get(key);
                if (maps != null) {
                    for (int i = 1; i <= clearperiod; i++) {
                        for (String field : fields) {
                            BigDecimal ptzztaxamount = BigDecimal.ZERO;
                            for (Map<String, Object> map : maps) {
                                // Every child must hold all eight fields for each period, or add
                                // receives null; calcCbftbFswyt writes all of them for every row.
                                ptzztaxamount = ptzztaxamount.add((BigDecimal) map.get(field + i));
                            }
                            rowMap.put(field + i, ptzztaxamount);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same rollup for the per-period table, matched on costitem and covering columns
     * 0..clearperiod. A parent's column 0 thus becomes the sum of its children's row totals, which
     * equals the sum of its own rolled-up periods.
     */
    private static void accumulateFqjFtbByLevel(
            List<Map<String, Object>> dataMap,
            int form,
            int to,
            int clearperiod
    ) {
        Map<Object, List<Map<String, Object>>> parentidMap = dataMap.stream()
                .filter(a -> (Integer) a.get("level") == form)
                .collect(Collectors.groupingBy(a -> a.get("parentid")));
        for (Map<String, Object> rowMap : dataMap) {
            // The total row lacks a level key, so this must run before calcHjRow appends it.
            if ((Integer) rowMap.get("level") == to) {
                Object key = rowMap.get("costitem");
                List<Map<String, Object>> maps = parentidMap.get(key);
                if (maps != null) {
                    for (int i = 0; i <= clearperiod; i++) {
                        BigDecimal taxamount = BigDecimal.ZERO;
                        BigDecimal notaxamount = BigDecimal.ZERO;
                        for (Map<String, Object> map : maps) {
                            taxamount = taxamount.add((BigDecimal) map.get("taxamount" + i));
                            notaxamount = notaxamount.add((BigDecimal) map.get("notaxamount" + i));
                        }
                        rowMap.put("taxamount" + i, taxamount);
                        rowMap.put("notaxamount" + i, notaxamount);
                    }
                }
            }
        }
    }

    /**
     * Builds the total row with costitem 0L, which calcCbftbFswyt uses to skip it and reCalcOne
     * uses to pick costtotal. It sums only level-1 rows, which after the rollup already contain
     * all deeper levels.
     */
    private static void calcHjRow(List<Map<String, Object>> noHjRowDatas, int clearperiod) {
        HashMap hjRowMap = new HashMap<>();
        hjRowMap.put("costitem", 0L);
        hjRowMap.put("costitemname", ResManager.loadKDString("合计", "CostSplitDraftService_0", "taxc-tcept", new Object[0]));
        hjRowMap.put("lastlevel", Boolean.TRUE);
        hjRowMap.put("rowid", DBUtils.getLongId(T_TCEPT_CBFTDG_FQJ_FT));
        for (Map<String, Object> map : noHjRowDatas) {
            if ((Integer) map.get("level") == 1) {
                for (int i = 1; i <= clearperiod; i++) {
                    BigDecimal taxamount = (BigDecimal) map.get("taxamount" + i);
                    BigDecimal notaxamount = (BigDecimal) map.get("notaxamount" + i);
                    BigDecimal hjrowtaxamount = (BigDecimal) hjRowMap.getOrDefault("taxamount" + i, BigDecimal.ZERO);
                    BigDecimal hjrownotaxamount = (BigDecimal) hjRowMap.getOrDefault("notaxamount" + i, BigDecimal.ZERO);
                    hjRowMap.put("taxamount" + i, hjrowtaxamount.add(taxamount));
                    hjRowMap.put("notaxamount" + i, hjrownotaxamount.add(notaxamount));
                }
            }
        }
        calcHjColumn(hjRowMap, "taxamount", 0, clearperiod);
        calcHjColumn(hjRowMap, "notaxamount", 0, clearperiod);
        noHjRowDatas.add(hjRowMap);
    }

    /**
     * Sums columnKey1..columnKey{clearperiod} into columnKey{hjSuffix}, treating missing columns
     * as zero. Example: with clearperiod 3 and values 10, 20 and 30, column 0 becomes 60.
     */
    private static void calcHjColumn(Map<String, Object> hjRowMap,
                                     String columnKey,
                                     int hjSuffix,
                                     int clearperiod
    ) {
        BigDecimal hjAmount = BigDecimal.ZERO;
        for (int period = 1; period <= clearperiod; period++) {
            BigDecimal amount = (BigDecimal) hjRowMap.getOrDefault(columnKey + period, BigDecimal.ZERO);
            hjAmount = hjAmount.add(amount);
        }
        hjRowMap.put(columnKey + hjSuffix, hjAmount);
    }

    /**
     * Returns the count reported by the delete; a null bizid skips the call and returns 0.
     */
    public static int deleteAdjustDetails(Object bizid) {
        if (bizid != null) {
            return ManualAdjustDetailService.deleteDataByBiz(ADJUST_DETAIL_TABLE, bizid);
        }
        return 0;
    }

    private static Map<String, List<DynamicObject>> getAdjustDetailMap(Boolean removeManualAdjustData, Object bizid) {
        DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, bizid);
        return removeManualAdjustData ? new HashMap<>() : adjustDetail.stream()
                .collect(Collectors.groupingBy(a -> a.getLong("subbizid") + a.getString("bizfield") + a.getString("convertkey")));

    }

    /**
     * Key example: subbizid 1001 with bizfield "taxamount" gives "1001taxamount" followed by the
     * convertkey, the same shape the period loops build from item id, field and period code.
     * Duplicates share one list, and callers apply only its first element.
     */
    private static Map<String, List<AdjustRecordDto>> getAdjustDetailMap(List<AdjustRecordDto> adjustDetail) {
        Map<String, List<AdjustRecordDto>> collect = adjustDetail.stream()
                .collect(Collectors.groupingBy(a -> a.getSubbizid() + a.getBizfield() + a.getConvertkey()));
        return collect;

    }


    /**
     * For every per-period row except the total, multiplies each period's taxamount and
     * notaxamount by splitrate1..4 of the rate row for that item and period. Example: 1000 with
     * rates 0.6, 0.3, 0.1 and 0 gives 600, 300, 100 and 0. The result is then rolled up by level
     * and closed with a total row.
     */
    public static List<Map<String, Object>> calcCbftbFswyt(
            int maxCostLevel,
            int clearperiod,
            Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl,
            List<Map<String, Object>> fqjTable
    ) {

        List<Map<String, Object>> result = new ArrayList<>(64);
        for (Map<String, Object> fqjRowMap : fqjTable) {
            Long costitemid = (Long) fqjRowMap.get("costitem");
            Integer level = (Integer) fqjRowMap.get("level");
            // The total row from calcHjRow carries costitem 0L and is skipped here; a fresh total
            // is built below.
            if (costitemid == null || costitemid.equals(0L)) {
                continue;
            }
            Map<String, Object> rowMap = new HashMap<>(128);
            Object costitemname = fqjRowMap.get("costitemname");
            rowMap.put("costitem1", costitemid);
            // Rowids for this table come from their own sequence name, not from the per-period
            // table's.
            rowMap.put("rowid1", DBUtils.getLongId("t_tcept_cbftdg_fwyt_ft"));
            rowMap.put("costitemname1", costitemname);
            rowMap.put("level", level);
            rowMap.put("parentid", fqjRowMap.get("parentid"));
            // Keyed by period order string, as built by getCbxmFswytFtbl from clearterm1.
            Map<String, DynamicObject> periodRateObj = cbxmFswytFtbl.get(costitemid);
            for (int i = 1; i <= clearperiod; i++) {
                BigDecimal taxamount = (BigDecimal) fqjRowMap.get("taxamount" + i);
                BigDecimal notaxamount = (BigDecimal) fqjRowMap.get("notaxamount" + i);
                BigDecimal ptzztaxamount = BigDecimal.ZERO;
                BigDecimal fptzztaxamount = BigDecimal.ZERO;
                BigDecimal qtlxfctaxamount = BigDecimal.ZERO;
                BigDecimal fqsyttaxamount = BigDecimal.ZERO;
                BigDecimal ptzznotaxamount = BigDecimal.ZERO;
                BigDecimal fptzznotaxamount = BigDecimal.ZERO;
                BigDecimal qtlxfcnotaxamount = BigDecimal.ZERO;
                BigDecimal fqsytnotaxamount = BigDecimal.ZERO;
                //未配置比例的期间金额为0
                if (periodRateObj != null && periodRateObj.get("" + i) != null) {
                    DynamicObject rateObj = periodRateObj.get("" + i);
                    ptzztaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate1"));
                    fptzztaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate2"));
                    qtlxfctaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate3"));
                    fqsyttaxamount = taxamount.multiply(rateObj.getBigDecimal("splitrate4"));
                    ptzznotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate1"));
                    fptzznotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate2"));
                    qtlxfcnotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate3"));
                    fqsytnotaxamount = notaxamount.multiply(rateObj.getBigDecimal("splitrate4"));
                }

                rowMap.put("ptzztaxamount" + i, ptzztaxamount);
                rowMap.put("ptzznotaxamount" + i, ptzznotaxamount);
                rowMap.put("fptzztaxamount" + i, fptzztaxamount);
                rowMap.put("fptzznotaxamount" + i, fptzznotaxamount);
                rowMap.put("qtlxfctaxamount" + i, qtlxfctaxamount);
                rowMap.put("qtlxfcnotaxamount" + i, qtlxfcnotaxamount);
                rowMap.put("fqsyttaxamount" + i, fqsyttaxamount);
                rowMap.put("fqsytnotaxamount" + i, fqsytnotaxamount);
            }
            result.add(rowMap);
        }
        //阶梯从高到低相加
        for (int i = maxCostLevel; i > 1; i--) {
            // Runs before the total row is added, for the same level-key reason as in
            // calcCbftbFqj.
            accumulateFswytFtbByLevel(result, i, i - 1, clearperiod);
        }
        // The total row gets costitem1 0L and no level key, and it is appended after every
        // level-based pass.
        Map<String, Object> hjRowMap = new HashMap<>();
        hjRowMap.put("costitem1", 0L);
        hjRowMap.put("costitemname1", ResManager.loadKDString("合计", "CostSplitDraftService_0", "taxc-tcept", new Object[0]));
        hjRowMap.put("rowid1", DBUtils.getLongId("t_tcept_cbftdg_fwyt_ft"));
        List<String> fields = getFswytFtbFieldPrefix();
        for (Map<String, Object> map : result) {
            // Only level-1 rows are summed, because the rollup has already folded deeper levels
            // into them.
            if ((Integer) map.get("level") == 1) {
                for (int i = 1; i <= clearperiod; i++) {
                    for (String field : fields) {
                        BigDecimal taxamount = (BigDecimal) map.get(field + i);
                        BigDecimal hjrowtaxamount = (BigDecimal) hjRowMap.getOrDefault(field + i, BigDecimal.ZERO);
                        hjRowMap.put(field + i, hjrowtaxamount.add(taxamount));
                    }
                }
            }
        }
        result.add(hjRowMap);
        return result;
    }

    /**
     * Four groups, each with a taxed and an untaxed field; ptzz, fptzz, qtlxfc and fqsyt pair with
     * splitrate1 to splitrate4 in calcCbftbFswyt.
     */
    private static List<String> getFswytFtbFieldPrefix() {
        return Arrays.asList("ptzztaxamount", "ptzznotaxamount", "fptzztaxamount", "fptzznotaxamount",
                "qtlxfctaxamount", "qtlxfcnotaxamount", "fqsyttaxamount", "fqsytnotaxamount");
    }

    /**
     * Loads the draft and reads clearperiod and cost level from the scheme rather than from the
     * draft. It builds the period rate map from entryentity and the business-type rate map from
     * entryentity1. The returned map holds the per-period table under "fqj" and the business-type
     * table under "fswyt".
     */
    public static Map<String, List<Map<String, Object>>> calcCbftMxbAllByPk(Object pk, Boolean removeManualAdjustData) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(pk, TCEPT_COST_SPLIT_DRAFT);

        long org = draft.getLong("org.id");
        long scheme = draft.getLong("scheme.id");
        long project = draft.getLong("houseproject.id");
        String version = draft.getString("version");
        int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);
        int maxCostLevel = SchemaDataService.querySchemeCostItemLevel(scheme);

        Map<Long, Map<String, BigDecimal>> cbxmFqjFtblFromDb = getCbxmFqjFtblFromDb(draft.getDynamicObjectCollection("entryentity"));
        Map<Long, Map<String, DynamicObject>> cbxmFswytFtbl = getCbxmFswytFtbl(draft.getDynamicObjectCollection("entryentity1"));

        // Manual adjustments are loaded even when removal is requested; calcCbftbFqj then ignores
        // them.
        DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, pk);
        List<AdjustRecordDto> adjustRecordDtos = adjustDetail.stream()
                .map(a -> AdjustRecordDto.transformFromDynObj(a))
                .collect(Collectors.toList());
        CostSplitParamsDto costSplitCalcDto =
                new CostSplitParamsDto(org, project, scheme, version, clearperiod);
        //计算分期间分摊表
        List<Map<String, Object>> fqj = calcCbftbFqj(cbxmFqjFtblFromDb, removeManualAdjustData, pk, adjustRecordDtos, costSplitCalcDto);
        //计算分业态分摊表
        List<Map<String, Object>> fswyt = calcCbftbFswyt(maxCostLevel, clearperiod, cbxmFswytFtbl, fqj);

        result.put("fqj", fqj);
        result.put("fswyt", fswyt);

        return result;
    }

    /**
     * 2级分组
     *
     * @param stxsTzEntryData 数据list
     * @param firstGroupKey   第一分组字段
     * @param secondGroupKey  第二分组字段
     * @return Map<Long, Map<String, List<Map<String, Object>>>>
     */
    public static Map<Long, Map<String, List<Map<String, Object>>>> listGroupTwice(
            List<Map<String, Object>> stxsTzEntryData,
            String firstGroupKey,
            String secondGroupKey) {
        // First-level keys are cast to Long and must be non-null, because groupingBy rejects null
        // keys.
        Map<Long, List<Map<String, Object>>> stxsGroup = stxsTzEntryData.stream()
                .collect(Collectors.groupingBy(a -> (Long) a.get(firstGroupKey)));
        HashMap<Long, Map<String, List<Map<String, Object>>>> hashMap = new HashMap<>();
        for (Map.Entry<Long, List<Map<String, Object>>> entry : stxsGroup.entrySet()) {
            Long key = entry.getKey();
            List<Map<String, Object>> value = entry.getValue();
            // Second-level keys are cast to String, so a clearterm value of any other type fails
            // here.
            Map<String, List<Map<String, Object>>> clearterm = value.stream()
                    .collect(Collectors.groupingBy(a -> (String) a.get(secondGroupKey)));
            hashMap.put(key, clearterm);
        }
        return hashMap;
    }


    /**
     * Regroups the stored per-period rate rows, one per rowid and period, back into one map per
     * rowid. Each map holds entity1_rate_p_i and entity1_base_p_i for periods 1..clearperiod, so
     * "00" rows are left out. Result order follows HashMap iteration, not seq.
     */
    public static List<Map<String, Object>> getCbxmFqjRowFtbl(Long orgid, Long projectId, Long scheme, String version) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObject draftDataByUniKey = getDraftDataByUniKey(orgid, projectId, scheme, version);
        if (draftDataByUniKey != null) {
            int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);
            DynamicObjectCollection entryentity = draftDataByUniKey.getDynamicObjectCollection("entryentity");
            Map<Long, List<DynamicObject>> rowidMaps = entryentity.stream().collect(Collectors.groupingBy(a -> (Long) a.get("rowid")));
            for (Map.Entry<Long, List<DynamicObject>> entry : rowidMaps.entrySet()) {
                Long key = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                HashMap<String, Object> hashMap = new HashMap<>();
                // Groups by the stored period code; when a code repeats within a rowid, only the
                // first row is read.
                Map<String, List<DynamicObject>> periodMap = value.stream().collect(Collectors.groupingBy(a -> a.getString("period")));
                for (int i = 1; i <= clearperiod; i++) {
                    ClearPeriodEnum byOrder = ClearPeriodEnum.getByOrder(i);
                    if (byOrder != null && periodMap.get(byOrder.getCode()) != null) {
                        DynamicObject dynamicObject = periodMap.get(byOrder.getCode()).get(0);
                        hashMap.put("entity1_rate_p_" + i, dynamicObject.get("splitrate"));
                        hashMap.put("entity1_base_p_" + i, dynamicObject.get("basenum"));
                    }
                }
                hashMap.put("rowid", key);
                // Takes the method from the first row of the rowid; a row without costsplitmethod
                // fails here.
                hashMap.put("costsplitmethod", value.get(0).getDynamicObject("costsplitmethod").getLong("id"));
                result.add(hashMap);
            }

        }
        return result;
    }

    /**
     * 按成本项目整理各期间分摊比例
     *
     * @param clearperiod
     * @param entryentity
     * @return Map<Long, Map < String, BigDecimal>>
     */
    public static Map<Long, Map<String, BigDecimal>> getCbxmFqjFtbl(int clearperiod, DynamicObjectCollection entryentity) {
        HashMap<Long, Map<String, BigDecimal>> result = new HashMap<>();
        for (DynamicObject row : entryentity) {
            DynamicObjectCollection costitems = row.getDynamicObjectCollection("costitem");
            for (DynamicObject costitem : costitems) {
                HashMap<String, BigDecimal> periodRate = new HashMap<>();
                for (int i = 1; i <= clearperiod; i++) {
                    BigDecimal splitrate = row.getBigDecimal("splitrate" + i);
                    periodRate.put("" + i, splitrate);
                }
                // fbasedataid_id is the id of each cost item picked in the row's multi-select.
                result.put(costitem.getLong("fbasedataid_id"), periodRate);
            }
        }
        return result;
    }

    //从底稿分录中整理各成本项目的分期间分摊比例
    public static Map<Long, Map<String, BigDecimal>> getCbxmFqjFtblFromDb(DynamicObjectCollection entryentity) {
        HashMap<Long, Map<String, BigDecimal>> result = new HashMap<>();
        for (DynamicObject row : entryentity) {
            DynamicObjectCollection costitems = row.getDynamicObjectCollection("costitem");
            // Skips rows without cost items or method and the "00" total rows; the rates of the
            // remaining period rows are merged into one map per item.
            if (costitems == null ||
                    row.get("costsplitmethod") == null ||
                    "00".equals(row.getString("period"))) continue;
            for (DynamicObject costitem : costitems) {
                Map<String, BigDecimal> periodRate = result.getOrDefault(costitem.getLong("fbasedataid_id"),
                        new HashMap<>());
                BigDecimal splitrate = row.getBigDecimal("splitrate");
                // The code must be known to ClearPeriodEnum, otherwise getOrder is called on null.
                ClearPeriodEnum period = ClearPeriodEnum.getByCode(row.getString("period"));
                periodRate.put("" + period.getOrder(), splitrate);
                result.put(costitem.getLong("fbasedataid_id"), periodRate);
            }
        }
        return result;
    }

    /**
     * Stores the whole rate row, so calcCbftbFswyt can read all four splitrate fields. When an
     * item and clearterm repeat, the later row wins.
     */
    public static Map<Long, Map<String, DynamicObject>> getCbxmFswytFtbl(DynamicObjectCollection entryentity) {
        //第一层按成本项目，第二层按清算期间，值为比例行
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>();
        for (DynamicObject row : entryentity) {
            DynamicObjectCollection costitems = row.getDynamicObjectCollection("costitem1");
            if (costitems == null || row.get("costsplitmethod1") == null ||
                    row.get("clearterm1") == null) continue;
            ClearPeriodEnum clearterm = ClearPeriodEnum.getByCode(row.getString("clearterm1"));
            String fq = clearterm.getOrder() + "";
            for (DynamicObject costitem : costitems) {
                Map<String, DynamicObject> periodRate = result.getOrDefault(costitem.getLong("fbasedataid_id"),
                        new HashMap<>());
                periodRate.put(fq, row);
                result.put(costitem.getLong("fbasedataid_id"), periodRate);
            }
        }
        return result;
    }

    /**
     * Recalculates a stored draft in place. It allows only billstatus "A" and refuses when the
     * cost report's items have changed. It then rebuilds entryentity2 and entryentity3, checks
     * totals and uniqueness, and saves. Manual adjustments are excluded from the calculation when
     * removeManualAdjustData is true, and their stored records are deleted after a successful
     * save.
     */
    public static OperationResult reCalcOne(Object primaryKeyValue, Boolean removeManualAdjustData) {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(primaryKeyValue, TCEPT_COST_SPLIT_DRAFT);
        long org = draft.getLong("org.id");
        long project = draft.getLong("houseproject.id");
        long scheme = draft.getLong("scheme.id");
        String version = draft.getString("version");
        String billStatus = draft.getString("billstatus");
        if (!"A".equals(billStatus)) {
            return OperationResultHelper.getFatalErrorOperateResult("reclac",
                            Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。",
                                    "CostSplitDraftService_6", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
        }
        //检测成本项目是否变更
        DynamicObjectCollection fqjftbDbEntry = draft.getDynamicObjectCollection("entryentity2");

        // Compares costitem2 of the stored per-period rows against the cost report, using "2" as
        // the field suffix.
        boolean changedCostItem = isChangedCostItem(org, project, scheme, version, "entryentity2", fqjftbDbEntry, "2");
        if (changedCostItem) {
            return OperationResultHelper.getFatalErrorOperateResult("reclac",
                            Collections.singletonList(ResManager.loadKDString(
                                    "“成本报表”中的“成本项目”已变更，请重置底稿。",
                                    "CostSplitDraftService_4", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
        }
        Map<String, List<Map<String, Object>>> map = calcCbftMxbAllByPk(primaryKeyValue, removeManualAdjustData);
        int clearperiod = SchemaDataService.querySchemeClearperiod(scheme);
        Object swqsytfl = TaxProjectDataService.queryProjectSwqsytfl(project);
        List<Map<String, Object>> fqj = map.getOrDefault("fqj", new ArrayList<>());
        List<Map<String, Object>> fswyt = map.getOrDefault("fswyt", new ArrayList<>());

        DynamicObjectCollection fswytftbDbEntry = draft.getDynamicObjectCollection("entryentity3");

        // Maps period order to enum constant, keeping the first on duplicates; an order with no
        // constant, such as 0 here, is written as "00".
        Map<Integer, ClearPeriodEnum> clearPeriodEnumMap =
                Arrays.stream(ClearPeriodEnum.values())
                        .collect(Collectors.toMap(a -> a.getOrder(), b -> b, (m, n) -> m));
        // Both stored tables are fully replaced instead of being merged with old rows.
        fqjftbDbEntry.clear();
        BigDecimal estatecosttotal = BigDecimal.ZERO;
        BigDecimal feetotal = BigDecimal.ZERO;
        BigDecimal taxamounttotal = BigDecimal.ZERO;
        BigDecimal landcost = BigDecimal.ZERO;
        BigDecimal costtotal = BigDecimal.ZERO;

        // All period rows of one source row share a seq, which paddingDataDbToForm uses to rebuild
        // one form row per seq.
        int seq = 1;
        for (Map<String, Object> object : fqj) {
            // Writes clearperiod + 1 rows per source row: with clearperiod 3 that is four rows,
            // the "00" total and three period codes.
            for (int i = 0; i <= clearperiod; i++) {
                DynamicObject addNew = fqjftbDbEntry.addNew();
                addNew.set("seq", seq);
                addNew.set("costitem2", object.get("costitem"));
                addNew.set("rowid2", object.get("rowid"));
                ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                addNew.set("period2", value == null ? "00" : value.getCode());
                addNew.set("hsje", object.get("taxamount" + i));
                addNew.set("bhsje", object.get("notaxamount" + i));
                // Header totals come from each row's column 0. The total row (costitem 0) gives
                // costtotal, and named items give the other four. costitemname carries tab
                // prefixes above level 1, so only level-1 names can match the constants.
                if (i == 0) {
                    if (object.get("costitem") == null || "0".equals(object.get("costitem").toString())) {
                        costtotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_FDCKFCB.equals(object.get("costitemname"))) {
                        estatecosttotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_FDCKFFY.equals(object.get("costitemname"))) {
                        feetotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_SJ.equals(object.get("costitemname"))) {
                        taxamounttotal = (BigDecimal) object.get("taxamount0");
                    } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_TDCB.equals(object.get("costitemname"))) {
                        landcost = (BigDecimal) object.get("taxamount0");
                    }
                }
            }
            seq++;
        }
        // The business-type table is also written for periods 0..clearperiod with the same seq
        // scheme.
        fswytftbDbEntry.clear();
        seq = 1;
        for (Map<String, Object> object : fswyt) {
            for (int i = 0; i <= clearperiod; i++) {
                DynamicObject addNew = fswytftbDbEntry.addNew();
                addNew.set("seq", seq);
                addNew.set("costitem3", object.get("costitem1"));
                addNew.set("rowid3", object.get("rowid1"));
                ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                addNew.set("period3", value == null ? "00" : value.getCode());
                addNew.set("ptzztaxamount", object.get("ptzztaxamount" + i));
                addNew.set("ptzznotaxamount", object.get("ptzznotaxamount" + i));
                addNew.set("fptzztaxamount", object.get("fptzztaxamount" + i));
                addNew.set("fptzznotaxamount", object.get("fptzznotaxamount" + i));
                addNew.set("qtlxfctaxamount", object.get("qtlxfctaxamount" + i));
                addNew.set("qtlxfcnotaxamount", object.get("qtlxfcnotaxamount" + i));
                addNew.set("fqsyttaxamount", object.get("fqsyttaxamount" + i));
                addNew.set("fqsytnotaxamount", object.get("fqsytnotaxamount" + i));
            }
            seq++;
        }
        // Without a request context the modifier is set to 0.
        long currUserId = RequestContext.get() != null ?
                RequestContext.get().getCurrUserId() : 0L;

        draft.set("clearperiod", clearperiod);
        draft.set("swqsytfl", swqsytfl);
        draft.set("estatecosttotal", estatecosttotal);
        draft.set("feetotal", feetotal);
        draft.set("taxamounttotal", taxamounttotal);
        draft.set("landcost", landcost);
        draft.set("costtotal", costtotal);
        draft.set("modifytime", new Date());
        draft.set("modifier", currUserId);
        // Reads the total from the rows just built, taking the first with no costitem2 and period
        // "00".
        boolean valid = checkBeforeSave(primaryKeyValue, fqjftbDbEntry, org, project, scheme, version, true);
        if (valid) {
            // Save, optional deletion and change event share one transaction handle; any exception
            // marks it for rollback and is rethrown.
            try (TXHandle h = TX.required()) {
                try {
                    OperationResult save =
                            OperationServiceHelper.executeOperate("save", TCEPT_COST_SPLIT_DRAFT,
                                    new DynamicObject[]{draft},
                                    OperateOption.create());
                    // A failed save result is returned as is, without deleting adjustments or
                    // firing the change event.
                    if (save.isSuccess()) {
                        // When asked to, the adjustment details are deleted in the same transaction,
                        // so the next recalculation starts without them.
                        if (removeManualAdjustData) deleteAdjustDetails(primaryKeyValue);
                        DeskServiceMediator.fireBillChange(TCEPT_COST_SPLIT_DRAFT, (Long) primaryKeyValue);
                    }
                    return save;
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }

        }
        return null;
    }

    /**
     * 保存form表单中的数据至草稿表中
     *
     * @param costSplitParamsDto     公用
     * @param mainbillpk
     * @param fqjBlEntry             分期间参数列表
     * @param fswytBlEntry           分业态参数列表
     * @param fqjftbEntry            分期间分摊表列表
     * @param fswytftbEntry          分业态分摊表
     * @param adjustRecordDtos
     * @return
     */
    public static boolean saveFormDataToDraft(CostSplitParamsDto costSplitParamsDto,
                                              Long mainbillpk,
                                              DynamicObjectCollection fqjBlEntry,
                                              DynamicObjectCollection fswytBlEntry,
                                              DynamicObjectCollection fqjftbEntry,
                                              DynamicObjectCollection fswytftbEntry,
                                              List<AdjustRecordDto> adjustRecordDtos
    ) {
        // Writes form data into a new or existing draft. The checks run first, so nothing is
        // loaded or changed when the totals do not match or another draft holds the same key.
        // Returns true after saving; check failures throw instead of returning false.
        int clearperiod = costSplitParamsDto.getClearperiod();
        String swqsytfl = costSplitParamsDto.getSwqsytfl();
        Long orgid = costSplitParamsDto.getOrg();
        Long projectId = costSplitParamsDto.getProject();
        Long schemeId = costSplitParamsDto.getScheme();
        String schemeVersion = costSplitParamsDto.getVersion();
        //        在保存之前进行一些校验
        boolean valid = checkBeforeSave(mainbillpk, fqjftbEntry, orgid, projectId, schemeId, schemeVersion, false);
        if (valid) {
            // An existing bill is loaded and all four entries are overwritten, while a new bill
            // gets its header fields filled in below.
            boolean exists = QueryServiceHelper.exists(TCEPT_COST_SPLIT_DRAFT, mainbillpk);
            DynamicObject dynamicObject = !exists ? BusinessDataServiceHelper.newDynamicObject(TCEPT_COST_SPLIT_DRAFT) :
                    BusinessDataServiceHelper.loadSingle(mainbillpk, TCEPT_COST_SPLIT_DRAFT);
            DynamicObjectCollection fqjEntry = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection fswytEntry = dynamicObject.getDynamicObjectCollection("entryentity1");
            DynamicObjectCollection fqjftbDbEntry = dynamicObject.getDynamicObjectCollection("entryentity2");
            DynamicObjectCollection fswytftbDbEntry = dynamicObject.getDynamicObjectCollection("entryentity3");
            fqjEntry.clear();
            Map<Integer, ClearPeriodEnum> clearPeriodEnumMap =
                    Arrays.stream(ClearPeriodEnum.values())
                            .collect(Collectors.toMap(a -> a.getOrder(), b -> b, (m, n) -> m));
            // Each form rate row becomes clearperiod + 1 stored rows carrying basenum{i} and
            // splitrate{i}. Rows without cost items or method produce none, even though the check
            // sits inside the period loop.
            for (DynamicObject object : fqjBlEntry) {
                for (int i = 0; i <= clearperiod; i++) {
                    DynamicObjectCollection costItems = object.getDynamicObjectCollection("costitem");
                    if (costItems == null || object.get("costsplitmethod") == null) {
                        continue;
                    }
                    DynamicObject addNew = fqjEntry.addNew();
                    DynamicObjectCollection newCostItems = addNew.getDynamicObjectCollection("costitem");
                    // Cost items are copied by id into a new multi-select for each stored row, so
                    // stored rows do not share the form's collection.
                    for (DynamicObject costItem : costItems) {
                        DynamicObject newCostItem = newCostItems.addNew();
                        newCostItem.set("fbasedataid_id", costItem.get("fbasedataid_id"));
                    }
                    addNew.set("costsplitmethod", object.get("costsplitmethod"));
                    addNew.set("rowid",object.get("rowid"));
                    addNew.set("seq", object.get("seq"));
                    ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                    addNew.set("period", value == null ? "00" : value.getCode());
                    addNew.set("basenum", object.get("basenum" + i));
                    addNew.set("splitrate", object.get("splitrate" + i));
                }
            }
            fswytEntry.clear();
            // Business-type rate rows are copied one to one, including basenum0..4 and
            // splitrate0..4; rows missing cost items, method or clearterm1 are dropped.
            for (DynamicObject object : fswytBlEntry) {
                DynamicObjectCollection costItems = object.getDynamicObjectCollection("costitem1");
                if (costItems == null || object.get("costsplitmethod1") == null || object.get("clearterm1") == null) {
                    continue;
                }
                DynamicObject addNew = fswytEntry.addNew();
                DynamicObjectCollection newCostItems = addNew.getDynamicObjectCollection("costitem1");
                for (DynamicObject costItem : costItems) {
                    DynamicObject newCostItem = newCostItems.addNew();
                    newCostItem.set("fbasedataid_id", costItem.get("fbasedataid_id"));
                }
                addNew.set("seq", object.get("seq"));
                addNew.set("costitem1", newCostItems);
                addNew.set("costsplitmethod1", object.get("costsplitmethod1"));
                addNew.set("clearterm1", object.get("clearterm1"));
                addNew.set("basenum1", object.get("basenum1"));
                addNew.set("splitrate1", object.get("splitrate1"));
                addNew.set("basenum2", object.get("basenum2"));
                addNew.set("splitrate2", object.get("splitrate2"));
                addNew.set("basenum3", object.get("basenum3"));
                addNew.set("splitrate3", object.get("splitrate3"));
                addNew.set("basenum4", object.get("basenum4"));
                addNew.set("splitrate4", object.get("splitrate4"));
                addNew.set("basenum0", object.get("basenum0"));
                addNew.set("splitrate0", object.get("splitrate0"));
            }
            fqjftbDbEntry.clear();
            BigDecimal estatecosttotal = BigDecimal.ZERO;
            BigDecimal feetotal = BigDecimal.ZERO;
            BigDecimal taxamounttotal = BigDecimal.ZERO;
            BigDecimal landcost = BigDecimal.ZERO;
            BigDecimal costtotal = BigDecimal.ZERO;
            // Form rows mark the total by a null costitem and name items through costitem.name,
            // which carries no tab prefix, unlike reCalcOne.
            for (DynamicObject object : fqjftbEntry) {
                for (int i = 0; i <= clearperiod; i++) {
                    DynamicObject addNew = fqjftbDbEntry.addNew();
                    addNew.set("costitem2", object.get("costitem"));
                    addNew.set("rowid2", object.get("rowid"));
                    addNew.set("seq", object.get("seq"));
                    ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                    addNew.set("period2", value == null ? "00" : value.getCode());
                    addNew.set("hsje", object.get("taxamount" + i));
                    addNew.set("bhsje", object.get("notaxamount" + i));
                    if (i == 0) {
                        if (object.get("costitem") == null) {
                            costtotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_FDCKFCB.equals(object.getString("costitem.name"))) {
                            estatecosttotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_FDCKFFY.equals(object.getString("costitem.name"))) {
                            feetotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_SJ.equals(object.getString("costitem.name"))) {
                            taxamounttotal = object.getBigDecimal("taxamount0");
                        } else if (object.get("costitem") != null && CostItemDataService.COSTITEM_NAME_TDCB.equals(object.getString("costitem.name"))) {
                            landcost = object.getBigDecimal("taxamount0");
                        }
                    }
                }
            }
            fswytftbDbEntry.clear();
            for (DynamicObject object : fswytftbEntry) {
                // On this path the business-type table is written for periods 1..clearperiod only,
                // so no "00" rows are stored for it.
                for (int i = 1; i <= clearperiod; i++) {
                    DynamicObject addNew = fswytftbDbEntry.addNew();
                    addNew.set("costitem3", object.get("costitem1"));
                    addNew.set("rowid3", object.get("rowid1"));
                    addNew.set("seq", object.get("seq"));
                    ClearPeriodEnum value = clearPeriodEnumMap.get(i);
                    addNew.set("period3", value == null ? "00" : value.getCode());
                    addNew.set("ptzztaxamount", object.get("ptzztaxamount" + i));
                    addNew.set("ptzznotaxamount", object.get("ptzznotaxamount" + i));
                    addNew.set("fptzztaxamount", object.get("fptzztaxamount" + i));
                    addNew.set("fptzznotaxamount", object.get("fptzznotaxamount" + i));
                    addNew.set("qtlxfctaxamount", object.get("qtlxfctaxamount" + i));
                    addNew.set("qtlxfcnotaxamount", object.get("qtlxfcnotaxamount" + i));
                    addNew.set("fqsyttaxamount", object.get("fqsyttaxamount" + i));
                    addNew.set("fqsytnotaxamount", object.get("fqsytnotaxamount" + i));
                }
            }
            long currUserId = RequestContext.get() != null ?
                    RequestContext.get().getCurrUserId() : 0L;
            // New bills take mainbillpk as id and start in status "A", the status reCalcOne
            // requires.
            if (!exists) {
                Object billno = DraftCommonUtils.getDraftNumber(dynamicObject, orgid);
                dynamicObject.set("billno", billno);
                dynamicObject.set("id", mainbillpk);
                dynamicObject.set("org", orgid);
                dynamicObject.set("houseproject", projectId);
                dynamicObject.set("scheme", schemeId);
                dynamicObject.set("version", schemeVersion);
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("creator", currUserId);
                dynamicObject.set("billstatus", "A");
            }
            dynamicObject.set("clearperiod", clearperiod);
            dynamicObject.set("swqsytfl", swqsytfl);
            dynamicObject.set("estatecosttotal", estatecosttotal);
            dynamicObject.set("feetotal", feetotal);
            dynamicObject.set("taxamounttotal", taxamounttotal);
            dynamicObject.set("landcost", landcost);
            dynamicObject.set("costtotal", costtotal);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", currUserId);
            // The draft and the manual adjustment records keyed by mainbillpk are saved together
            // and roll back together on any exception.
            try (TXHandle h = TX.required()) {
                try {
                    Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    ManualAdjustDetailService.saveDtoToPersistent(adjustRecordDtos, mainbillpk, ADJUST_DETAIL_TABLE);
                    long id = ((DynamicObject) save[0]).getLong("id");
                    DeskServiceMediator.fireBillChange(TCEPT_COST_SPLIT_DRAFT, id);
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs two checks and throws KDBizException on failure; it never returns false. First, the
     * table's total row must equal the last cost total row's tzhbhsje and tzhhsje. compareTo
     * ignores scale, so 100.00 equals 100; table 1000.00 against 999.50 reports 0.50. Second, no
     * other draft may share org, scheme, version and project.
     */
    private static boolean checkBeforeSave(Object mainbillpk,
                                           DynamicObjectCollection fqjftbEntry,
                                           Long orgid,
                                           Long projectId,
                                           Long schemeId,
                                           String version,
                                           boolean formDb) {
        // formDb selects the layout: stored rows use costitem2, period2 "00", hsje and bhsje, and
        // form rows use a null costitem with taxamount0 and notaxamount0. With no total row found,
        // only the uniqueness check runs.
        Optional<DynamicObject> hjRow = fqjftbEntry.stream()
                .filter(a -> formDb ? (a.get("costitem2") == null && "00".equals(a.getString("period2"))) : a.get("costitem") == null).findFirst();
        if (hjRow.isPresent()) {
            BigDecimal taxamount0 = formDb ?
                    hjRow.get().getBigDecimal("hsje") :
                    hjRow.get().getBigDecimal("taxamount0");
            BigDecimal notaxamount0 = formDb ?
                    hjRow.get().getBigDecimal("bhsje") :
                    hjRow.get().getBigDecimal("notaxamount0");
            List<Map<String, Object>> cbHjEntryData = CostAdjustDraftService.getCbHjEntryData(orgid, projectId, schemeId, version);
            if (cbHjEntryData != null && cbHjEntryData.size() > 0) {
                // The last cost total entry is taken as the total line.
                Map<String, Object> hjMap = cbHjEntryData.get(cbHjEntryData.size() - 1);
                BigDecimal tzhbhsje = (BigDecimal) hjMap.getOrDefault("tzhbhsje", BigDecimal.ZERO);
                BigDecimal tzhhsje = (BigDecimal) hjMap.getOrDefault("tzhhsje", BigDecimal.ZERO);
                // A positive difference means the split table exceeds the adjustment draft's
                // total.
                BigDecimal notaxDifference = notaxamount0.subtract(tzhbhsje);
                BigDecimal taxDifference = taxamount0.subtract(tzhhsje);

                if (notaxDifference.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "成本分摊表的“合计”不含税金额与“成本调整底稿-成本合计”的不含税金额差额为：%s。请调整差额至0后再保存。",
                            "CostSplitDraftService_1", "taxc-tcept", new Object[0]),
                            notaxDifference.toPlainString()));
                }
                if (taxDifference.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "成本分摊表的“合计-含税金额”与“成本调整底稿-成本合计”的含税金额差额为：%s，请调整差额至0后再保存。",
                            "CostSplitDraftService_2", "taxc-tcept", new Object[0]),
                            taxDifference.toPlainString()));
                }
            }
        }
        QFilter org = new QFilter("org", "=", orgid);
        QFilter scheme = new QFilter("scheme", "=", schemeId);
        QFilter schemeversion = new QFilter("version", "=", version);
        QFilter houseproject = new QFilter("houseproject", "=", projectId);
        // Excluding this bill's own id lets the same draft be saved again.
        if (mainbillpk != null)
            houseproject.and("id", "!=", mainbillpk);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCEPT_COST_SPLIT_DRAFT,
                "houseproject.name houseproject,scheme.name scheme", new QFilter[]{org, scheme, houseproject, schemeversion});
        if (dynamicObject != null) {
            // The message falls back to the raw version when the scheme has no name for it.
            String versionName = SchemaDataService.queryVersionName(schemeId,version);
            versionName = versionName == null ? version : versionName;
            String houseprojectName = dynamicObject.getString("houseproject") != null ? dynamicObject.getString("houseproject") : "";
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "保存失败：“%1$s”在“%2$s”中已存在数据，请检查。",
                    "CostSplitDraftService_3", "taxc-tcept", new Object[0]),
                    versionName, houseprojectName));
        }
        return true;
    }

    @Override
    public String getBillNumber() {
        // Same value as TCEPT_COST_SPLIT_DRAFT.
        return "tcept_cost_split_draft";
    }

    @Override
    public String getFormNumber() {
        return TCEPT_COST_SPLIT_PAGE;
    }

    @Override
    public Map<String, String> getInfoSyncField() {
        // Maps the desk's generic field keys to this bill's own field names.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("org_field_key", "org");
        hashMap.put("project_field_key", "houseproject");
        hashMap.put("scheme_field_key", "scheme");
        hashMap.put("version_field_key", "version");
        hashMap.put("billno_field_key", "billno");
        hashMap.put("billstatus_field_key", "billstatus");
        hashMap.put("modifier_field_key", "modifier");
        hashMap.put("modifydate_field_key", "modifytime");
        return hashMap;
    }

    /**
     * Clones the draft under a new id from the t_tcept_cost_split_draft sequence, with the new
     * version, a fresh bill number, status "A" and the scheme loaded by the given id. Manual
     * adjustment records are copied from the old id to the new id and saved before the draft in
     * the same transaction; any exception is logged, rolled back and rethrown.
     */
    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version,
                                    String newVersion) {
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_COST_SPLIT_DRAFT);
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        long id = single.getLong("id");
        long newId = DBUtils.getLongId("t_tcept_cost_split_draft");
        newObj.set("id", newId);
        newObj.set("version", newVersion);
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus", "A");
        newObj.set("scheme", BusinessDataServiceHelper.loadSingle(scheme, "tcept_scheme"));
        ArrayList<DynamicObject> adjustRecords =
                ManualAdjustDetailService.copy(ADJUST_DETAIL_TABLE, id, newId);
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(adjustRecords.toArray(new DynamicObject[adjustRecords.size()]));
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
                return ServiceResultUtils.returnResultHandler(save[0]);
            } catch (Exception e) {
                LOGGER.error(e);
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public boolean isSupportRecalc() {
        return true;
    }

    /**
     * Recalculates with manual adjustments kept. A missing bill, or a null result from reCalcOne,
     * yields the "no data" failure map, and exceptions are logged and returned as failures
     * carrying their message.
     */
    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        boolean exists = QueryServiceHelper.exists(getBillNumber(), billpk);
        if (exists) {
            try {
                OperationResult save = reCalcOne(billpk, false);
                if (save != null) {
                    return AbstractDeskMeasureService.getResultMapFormOpRe(null, save);
                }
            } catch (Exception e) {
                LOGGER.error(e);
                return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1",
                        e.getMessage(), null);
            }
        }
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1",
                ResManager.loadKDString(
                        "数据不存在，无需操作。",
                        "CostSplitDraftService_5", "taxc-tcept", new Object[0]), null);
    }

    /**
     * When any common extension service is registered, the first one decides. Otherwise the item
     * ids stored in the entry (field "costitem" + suffix) are compared as sets with the cost
     * report's items up to the scheme level. Any added or removed id returns true, and order or
     * duplicates do not matter. Without a cost report the result is false.
     */
    public static boolean isChangedCostItem(Long org, Long project, Long scheme, String version,
                                            String entityKey, DynamicObjectCollection entryentity2, String costitemFieldSuffix) {
        List<ITaxPredicationExtService> commonExtServices =
                TaxPredicationService.getInstance().getCommonExtServices();
        if (EmptyCheckUtils.isNotEmpty(commonExtServices)) {
            return commonExtServices.get(0).isChangedCostItem(org, project, scheme, version, TCEPT_COST_SPLIT_DRAFT, entityKey, entryentity2);
        }
        //底稿单中的成本项目
        Set<Long> dbSets = entryentity2.stream()
                .map(a -> a.getDynamicObject("costitem" + costitemFieldSuffix))
                .filter(b -> b != null)
                .map(c -> c.getLong("id"))
                .collect(Collectors.toSet());
        //成本报表中当前的成本项目，仅比较方案层级内的
        DynamicObject costReport = CostReportDataService.queryAllPeriodData(org, project, scheme, version);
        if (costReport != null) {
            // With the + 1 and the strict less-than, levels up to the scheme level are compared,
            // matching the items that the period split rows are built for.
            int maxCheckCostLevel = SchemaDataService.querySchemeCostItemLevel(scheme) + 1;
            List<DynamicObject> costItems = CostReportDataService.queryCostRepItemTreeByPeriod(org, project, scheme, version, 1);
            Set<Long> nowSets = costItems.stream()
                    .filter(b -> b.getInt("level") < maxCheckCostLevel)
                    .map(c -> c.getLong("id"))
                    .collect(Collectors.toSet());
            Sets.SetView<Long> removedItems = Sets.difference(dbSets, nowSets);
            Sets.SetView<Long> addedItems = Sets.difference(nowSets, dbSets);
            return removedItems.size() > 0 || addedItems.size() > 0;
        }
        return false;
    }

}
