/*
 * Builds and stores the pre-levied land appreciation tax sheet of a project draft. reCalc loads a
 * bill in status A, sums sales income from the income draft and the income adjustment draft by
 * clear period and sale state, and takes up to two stages of the project's tax entries. calcData
 * then fills the income, rate and tax amount columns for the visible clear periods, with a count
 * row after each stage. The rows replace the bill's entries and are saved through the save
 * operation. In stage 1 the unpriced (un_calc_state) income is first spread over the other three
 * states, using the scheme's secondary allocation type.
 */
package kd.taxc.tcept.business.measure;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.AbstractDeskMeasureService;
import kd.taxc.tcept.business.draft.IncomeAdjustDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.extpoint.IPreLandMeasureService;
import kd.taxc.tcept.business.extpoint.impl.DefaultPreLandMeasureImpl;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

public class PreLandMeasureService implements AbstractDeskMeasureService {
    /**
     * Column prefixes. Each is joined to a clear period number from 1 to 10, as in pre_rate_3.
     */
    private static final String ENTRY_GROUP_ = "entry_group_";
    private static final String SALE_TAX_INCOME_ = "sale_tax_income_";
    private static final String PRE_RATE_ = "pre_rate_";
    private static final String PRE_LANDTAX_AMOUNT_ = "pre_landtax_amount_";
    /**
     * Entity of the project base data loaded by getProjectInfo. Its tdzzsentryentity rows drive
     * the stages and rows of the sheet.
     */
    public static final String BASTAX_TAXPROJECT = "bastax_taxproject";

    /**
     * Extension point key under which plugins may supply extra grouping columns for sale states.
     */
    public static final String TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE = "TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE";
    public static final String TCEPT_PRE_LAND_MEASURE = "tcept_pre_land_measure";

    private IncomeDraftService incomeDraftService = new IncomeDraftService();
    /**
     * Maps the swyt code of a project tax entry to the state string used in income keys. A swyt
     * outside these four keys gives a null state, and no income or count row matches a null state.
     */
    private Map<String, String> TAX_STATE_MAPPING = new HashMap<String, String>(){{
        put("0", "normal_house");
        put("1", "un_house");
        put("2", "un_calc_state");
        put("3", "un_normal_house");
    }};

    /**
     * Maps the taxtype codes of the income adjustment draft to the same state strings, with a
     * different numbering, so adjustment sums share keys with income draft sums.
     */
    private Map<String, String> TAX_STATE_MAPPING2 = new HashMap<String, String>(){{
        put("01", "normal_house");
        put("02", "un_normal_house");
        put("03", "un_house");
        put("04", "un_calc_state");
    }};

    /**
     * A light query finds the id on the four matching fields, and only then is the full bill
     * loaded. Returns null when no bill matches.
     */
    public static DynamicObject queryDraftByUniq(Long org, Long project, Long scheme, String version) {
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter projectFilter = new QFilter("project", "=", project);
        QFilter schemeFilter = new QFilter("scheme", "=", scheme);
        QFilter versionFilter = new QFilter("version", "=", version);
        DynamicObject draft = QueryServiceHelper.queryOne(TCEPT_PRE_LAND_MEASURE, "id", new QFilter[]{orgFilter, projectFilter, schemeFilter, versionFilter});
        if (draft != null) {
            return BusinessDataServiceHelper.loadSingle(draft.get("id"), TCEPT_PRE_LAND_MEASURE);
        }
        return null;
    }

    /**
     * Groups the bill's entry rows by taxstate and sums each of the ten pre_landtax_amount columns
     * within each group. Returns an empty map when the bill does not exist.
     */
    public static Map<Object, Map<String, BigDecimal>> getYjTzsCsTaxTypeGroup(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject incomeAdjDraft = queryDraftByUniq(orgid, projectId, schemeId, version);
        if (incomeAdjDraft != null) {
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity");
            return CollectionTool.listGroupOnceGetSumToGroup(entryentity, "taxstate",
                    PRE_LANDTAX_AMOUNT_ + 1, PRE_LANDTAX_AMOUNT_ + 2, PRE_LANDTAX_AMOUNT_ + 3, PRE_LANDTAX_AMOUNT_ + 4,
                    PRE_LANDTAX_AMOUNT_ + 5, PRE_LANDTAX_AMOUNT_ + 6, PRE_LANDTAX_AMOUNT_ + 7, PRE_LANDTAX_AMOUNT_ + 8,
                    PRE_LANDTAX_AMOUNT_ + 9, PRE_LANDTAX_AMOUNT_ + 10);
        }
        return new HashMap<>();
    }


    /**
     * Returns entry_group_1 through entry_group_10.
     */
    public List<String> getEntityGroupList() {
        // 获取所有 entry_group_ 字段
        return IntStream.rangeClosed(1, 10).boxed().map(i -> ENTRY_GROUP_ + i).collect(Collectors.toList());
    }

    /**
     * Returns 30 names ordered by period, then by prefix: sale_tax_income_1, pre_rate_1,
     * pre_landtax_amount_1, sale_tax_income_2, and so on.
     */
    public List<String> getEntityList() {
        return IntStream.rangeClosed(1, 10).boxed()
                .flatMap(i -> Lists.newArrayList(SALE_TAX_INCOME_, PRE_RATE_, PRE_LANDTAX_AMOUNT_).stream().map(prefix -> prefix + i)).collect(Collectors.toList());
    }

    /**
     * Keeps the fields whose period number is at most maxClearPeriods. With 2, six fields remain.
     */
    public List<String> getVisibleEntityList(int maxClearPeriods) {
        return getEntityList().stream().filter(s -> {
            // The number is read from the last segment because the prefixes contain different
            // counts of underscores.
            String[] split = s.split("_");
            int i = split.length - 1;
            return Integer.parseInt(split[i]) <= maxClearPeriods;
        }).collect(Collectors.toList());
    }

    /**
     * Index 2 works because every name has the form entry_group_N, which splits into exactly three
     * parts.
     */
    public List<String> getVisibleEntityGroupList(int maxClearPeriods) {
        // 过滤 entry_group_应该显示的字段
        return getEntityGroupList().stream().filter(s -> Integer.parseInt(s.split("_")[2]) <= maxClearPeriods).collect(Collectors.toList());
    }

    public DynamicObject getProjectInfo(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, BASTAX_TAXPROJECT);
    }

    /**
     * 获取收入台账中的收入数据，按清算期和销售状态汇总销售收入金额，未计价形象进度只计入是否缴纳土地增值税为是的数据
     */
    public Map<String, BigDecimal> getIncomeDraftGoodValueMap(Long orgId, Long projectId, Long schemeId, String version) {
        // 获取收入草稿
        DynamicObject incomeDraft = incomeDraftService.query(orgId, projectId, schemeId, version);
        if (incomeDraft == null || incomeDraft.getDynamicObjectCollection("entryentity").size() == 0) {
            return new HashMap<>(16);
        }
        // Rows in the unpriced state count only when whethertax is yes. Every other state counts
        // in full. The key is the clearperiod text followed by the state string. The lookups in
        // calcData build the period part with two digits, as in 01normal_house.
        Map<String, List<DynamicObject>> rowsByKey = incomeDraft.getDynamicObjectCollection("entryentity").stream().filter(row -> {
            if (TaxStateEnum.UN_CALC_STATE.getCode().equals(row.getString("taxstate"))) {
                return "yes".equals(row.getString("whethertax"));
            } else {
                return true;
            }
        }).collect(Collectors.groupingBy(row -> row.getString("clearperiod") + row.getString("taxstate")));
        Map<String, BigDecimal> goodsvalueByKey = rowsByKey.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().stream().map(row -> row.getBigDecimal("goodsvalue")).reduce(BigDecimal.ZERO, BigDecimal::add)));
        return goodsvalueByKey;
    }

    /**
     * 获取收入调整台账中的收入数据，汇总到 清算期和销售状态的销售收入金额MAP中 并且只计入未计价形象进度中 是否缴纳土地增值税为是的数据
     * @return Map<String, BigDecimal> key：清算期和销售状态  value：收入金额
     */
    public Map<String, BigDecimal> getIncomeDraftAdjustTaxGoodValueMap(Long orgId, Long projectId, Long schemeId, String version, boolean onlyCanSell) {
        // 获取收入调整草稿
        DynamicObject incomeAdjustDraft = IncomeAdjustDraftService.query(orgId, projectId, schemeId, version);
        // With no adjustment draft, or no rows in its main entry, the result is empty. The other
        // two entries are not read in that case.
        if (incomeAdjustDraft == null || incomeAdjustDraft.getDynamicObjectCollection("entryentity").size() == 0) {
            return new HashMap<>(16);
        }
        // Each of the three entries has its own amount field. The keys of all three are merged, so
        // a key found in any one of them gets a result, with zero for the entries that lack it.
        Map<String, BigDecimal> goodsvalue = getGoodsvalue(incomeAdjustDraft, "", "taxgoodvalue");
        Map<String, BigDecimal> stxsincometax = getGoodsvalue(incomeAdjustDraft, "1", "stxsincometax");
        Map<String, BigDecimal> taxgoodvalue2 = getGoodsvalue(incomeAdjustDraft, "2", "taxgoodvalue2");
        HashSet<String> keys = new HashSet<>();
        keys.addAll(goodsvalue.keySet());
        keys.addAll(stxsincometax.keySet());
        keys.addAll(taxgoodvalue2.keySet());
        Map<String, BigDecimal> result = new HashMap<>();
        for (String key : keys) {
            // With onlyCanSell, a plain key holds only the main entry amount, except for the
            // unpriced state, which gets all three. Every key also gets a key ending in &all with
            // the full sum. Example: main entry 100, entry 1 20, entry 2 5 under 01normal_house
            // gives 100, and 125 under 01normal_house&all.
            if (onlyCanSell) {
                BigDecimal goodsvalueAmount = goodsvalue.getOrDefault(key, BigDecimal.ZERO);
                BigDecimal stxsincometaxAmount = stxsincometax.getOrDefault(key, BigDecimal.ZERO);
                BigDecimal taxgoodvalue2Amount = taxgoodvalue2.getOrDefault(key, BigDecimal.ZERO);
                if (key.endsWith("un_calc_state")) {
                    // 未计价形象进度 选是的  才计入
                    result.put(key, goodsvalueAmount.add(stxsincometaxAmount).add(taxgoodvalue2Amount));
                } else {
                    result.put(key, goodsvalueAmount);
                }
                result.put(key + "&" + "all", goodsvalueAmount.add(stxsincometaxAmount).add(taxgoodvalue2Amount));
            } else {
                // Without onlyCanSell, each key holds the full sum and no &all keys are written.
                // getTaxIncomeAll then finds no adjustment part and uses zero for it.
                BigDecimal goodsvalueAmount = goodsvalue.getOrDefault(key, BigDecimal.ZERO);
                BigDecimal stxsincometaxAmount = stxsincometax.getOrDefault(key, BigDecimal.ZERO);
                BigDecimal taxgoodvalue2Amount = taxgoodvalue2.getOrDefault(key, BigDecimal.ZERO);
                result.put(key, goodsvalueAmount.add(stxsincometaxAmount).add(taxgoodvalue2Amount));
            }
        }
        return result;
    }

    /**
     * 获取收入调整台账中的各个金额数据
     * @param suffix 分录后缀：""、"1"、"2"
     * @param valueKey 字段key
     */
    private Map<String, BigDecimal> getGoodsvalue(DynamicObject incomeAdjustDraft, String suffix, String valueKey) {
        // Adjustment rows store their state in the taxtype field under its own coding, so the
        // unpriced test compares against getQtCode. Those rows count only when the whethertax
        // field for the same suffix is yes.
        Map<String, List<DynamicObject>> rowsByKey = incomeAdjustDraft.getDynamicObjectCollection("entryentity" + suffix).stream().filter(row -> {
            if (TaxStateEnum.UN_CALC_STATE.getQtCode().equals(row.getString("taxtype" + suffix))) {
                return "yes".equals(row.getString("whethertax" + suffix));
            } else {
                return true;
            }
        }).collect(Collectors.groupingBy(row -> {
            // A taxtype missing from TAX_STATE_MAPPING2 puts the text null into the key, so no
            // lookup by state ever reaches that sum.
            String taxtype = TAX_STATE_MAPPING2.get(row.getString("taxtype" + suffix));
            return row.getString("clearterm" + suffix) + taxtype;
        }));
        Map<String, BigDecimal> valueByKey = rowsByKey.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().stream().map(row -> row.getBigDecimal(valueKey)).reduce(BigDecimal.ZERO, BigDecimal::add)));
        return valueByKey;
    }

    /**
     *
     * @param startDate 有效起期 <=
     * @param endDate   有效止期 为空或 >=
     * @param subName   行业小类
     * @param taxMethod 税种计算方式
     */
    public BigDecimal getRate(Date startDate, Date endDate, String subName, String taxMethod) {
        // Reads general preset rate records that are valid on the given dates and match the
        // industry subclass and the tax method.
        QFilter generalFilter = new QFilter("general", "=", "1");
        QFilter startDateFilter = new QFilter("startdate", "<=", startDate);
        QFilter endDateFilter = new QFilter("enddate", "is null", null).or( new QFilter("enddate", ">=", endDate));
        QFilter subNameFilter = new QFilter("entryentity.subname", "=", subName);
        QFilter taxMethodFilter = new QFilter("entryentity.taxmethod", "=", taxMethod);
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_prerate", "entryentity.prerate as prerate", new QFilter[]{generalFilter, startDateFilter, endDateFilter, subNameFilter, taxMethodFilter});
        // Takes the rate text of the first row returned, strips the percent sign and divides by
        // 100, kept to 2 places with half-up rounding. 3% gives 0.03, and 1.5% rounds to 0.02. No
        // match gives zero.
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : new BigDecimal(query.get(0).getString("prerate").replace("%", "")).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }

    /**
     * Builds the count row of a stage. Its taxstate is count, and getsum only adds rows of the
     * three sale states, so later count rows never add this row in again.
     */
    private Map<String, Object> newCountRow(int index, List<String> visibleFieldList, Integer stage, List<Map<String, Object>> calcData) {
        Map<String, Object> rowMap = new HashMap<>(32);
        rowMap.put("seq", index);
        rowMap.put("stage", stage);
        rowMap.put("taxstate", "count");
        for (String field : visibleFieldList) {
            rowMap.put(field, getsum(calcData, field, stage));
        }
        return rowMap;
    }

    /**
     * Returns the income of one state for one period after the unpriced income is spread by the
     * scheme's secondary allocation type. The rules are the same as in calcSecondSlitIncome, but
     * the amounts come straight from the two draft maps. Each call loads the scheme settings and
     * area ratios again.
     */
    public BigDecimal getAfterSplitTaxIncome(Map<String, BigDecimal> incomeDraftGoodValueMap, Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap, String taxstate, String curClearPeriod, PreLandCalcDto preLandCalcDto) {
        // 二次分配
        String secondaryAllocationType = SchemaDataService.getReshareofunclear(preLandCalcDto.getSchemeId());
        // 按其他比例分配时涉及
        Map<String, BigDecimal> othersplitRadioMap = SchemaDataService.getSplitRadioMap(preLandCalcDto.getSchemeId());
        // 面积法比例
        Map<Object, Map<Object, BigDecimal>> splitRatioByArea = IncomeDraftService.calcSplitRatioByArea(preLandCalcDto.getOrgId(), preLandCalcDto.getProjectId(), preLandCalcDto.getSchemeId(), preLandCalcDto.getVersion(), preLandCalcDto.getMaxClearperiod());
        // Base incomes of the normal, non-normal and other-property states, followed by the
        // unpriced income to be spread.
        BigDecimal ptzz = getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.NORMAL_HOUSE.getCode(), curClearPeriod);
        BigDecimal fptzz = getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.UN_NORMAL_HOUSE.getCode(), curClearPeriod);
        BigDecimal qtlxfc = getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.UN_HOUSE.getCode(), curClearPeriod);
        BigDecimal fqsyt = getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.UN_CALC_STATE.getCode(), curClearPeriod);
        // Shares follow each state's full income, taken from the &all keys, with ratios kept to 10
        // places. The other-property state takes the remainder, so the three shares always add up
        // to the unpriced amount. Example: unpriced 100 with totals 60, 30 and 10 gives 60, 30 and
        // 10.
        if ("income".equals(secondaryAllocationType)) {
            // 按收入比例分配，需要考虑 简易计税及其他状态的金额
            BigDecimal ptzzO = getTaxIncomeAll(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.NORMAL_HOUSE.getCode(), curClearPeriod);
            BigDecimal fptzzO = getTaxIncomeAll(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.UN_NORMAL_HOUSE.getCode(), curClearPeriod);
            BigDecimal qtlxfcO = getTaxIncomeAll(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.UN_HOUSE.getCode(), curClearPeriod);
            BigDecimal total = ptzzO.add(fptzzO).add(qtlxfcO);
            // When the total is zero, nothing is spread, which also avoids dividing by zero.
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal ptzzShare = fqsyt.multiply(ptzzO.divide(total, 10, RoundingMode.HALF_UP));
                ptzz = ptzz.add(ptzzShare);
                BigDecimal fptzzShare = fqsyt.multiply(fptzzO.divide(total, 10, RoundingMode.HALF_UP));
                fptzz = fptzz.add(fptzzShare);
                qtlxfc = qtlxfc.add(fqsyt.subtract(ptzzShare).subtract(fptzzShare));
            }
        } else if ("area".equals(secondaryAllocationType)) {
            // 按面积比例分配
            BigDecimal ratioNormal = splitRatioByArea.getOrDefault(curClearPeriod, new HashMap<>()).getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal ratioUNormal = splitRatioByArea.getOrDefault(curClearPeriod, new HashMap<>()).getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal ptzzShare = fqsyt.multiply(ratioNormal);
            ptzz = ptzz.add(ptzzShare);
            BigDecimal fptzzShare = fqsyt.multiply(ratioUNormal);
            fptzz = fptzz.add(fptzzShare);
            qtlxfc = qtlxfc.add(fqsyt.subtract(ptzzShare).subtract(fptzzShare));
        } else if ("other".equals(secondaryAllocationType)) {
            // 其他 按比例划分
            BigDecimal ratioNormal = othersplitRadioMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal ratioUNormal = othersplitRadioMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal ptzzShare = fqsyt.multiply(ratioNormal);
            ptzz = ptzz.add(ptzzShare);
            BigDecimal fptzzShare = fqsyt.multiply(ratioUNormal);
            fptzz = fptzz.add(fptzzShare);
            qtlxfc = qtlxfc.add(fqsyt.subtract(ptzzShare).subtract(fptzzShare));
        } else if ("not".equals(secondaryAllocationType)) {
            // 不分配 不用处理
        }
        // The unpriced state, and any state not listed here, returns zero because its income has
        // already been spread.
        if (TaxStateEnum.NORMAL_HOUSE.getCode().equals(taxstate)) {
            return ptzz;
        } else if (TaxStateEnum.UN_NORMAL_HOUSE.getCode().equals(taxstate)) {
            return fptzz;
        } else if (TaxStateEnum.UN_HOUSE.getCode().equals(taxstate)) {
            return qtlxfc;
        } else {
            return BigDecimal.ZERO;
        }
    }


    /**
     * Adds the income draft and adjustment amounts stored under the same key, with zero for a
     * missing side. Example: period 01 and state normal_house read 01normal_house from both maps.
     */
    public BigDecimal getTaxIncome(Map<String, BigDecimal> incomeDraftGoodValueMap, Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap, String taxState, String clearPeriod) {
        String key = clearPeriod + taxState;
        BigDecimal income = incomeDraftGoodValueMap.getOrDefault(key, BigDecimal.ZERO);
        BigDecimal incomeAdjust = incomeDraftAdjustTaxGoodValueMap.getOrDefault(key, BigDecimal.ZERO);
        return income.add(incomeAdjust);
    }

    /**
     * Same as getTaxIncome, but the adjustment side is read from the &all key. That key exists
     * only when the adjustment map was built with onlyCanSell set.
     */
    public BigDecimal getTaxIncomeAll(Map<String, BigDecimal> incomeDraftGoodValueMap, Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap, String taxState, String clearPeriod) {
        String key = clearPeriod + taxState;
        BigDecimal income = incomeDraftGoodValueMap.getOrDefault(key, BigDecimal.ZERO);
        BigDecimal incomeAdjust = incomeDraftAdjustTaxGoodValueMap.getOrDefault(key + "&" + "all", BigDecimal.ZERO);
        return income.add(incomeAdjust);
    }

    /**
     * Rates are not additive, so pre_rate columns total zero. A counted row without a value under
     * field, such as a land tax amount left unset by an unknown pre-levy method, counts as zero.
     */
    private BigDecimal getsum(List<Map<String, Object>> calcData, String field, Integer stage) {
        if (field.startsWith(PRE_RATE_)) {
            return BigDecimal.ZERO;
        }
        // Only rows of the given stage, and only in the three sale states, are added. This leaves
        // out the unpriced state, count rows and rows of the other stage, which all share
        // calcData.
        BigDecimal sum = calcData.stream()
                .filter(row -> stage.equals(row.get("stage")))
                .filter(row -> {
                    // 只汇总这三种销售状态的行
                    return Lists.newArrayList(TaxStateEnum.NORMAL_HOUSE.getCode(),
                            TaxStateEnum.UN_NORMAL_HOUSE.getCode(),
                            TaxStateEnum.UN_HOUSE.getCode())
                            .contains(row.get("taxstate"));
                })
                .map(row -> (BigDecimal) row.getOrDefault(field, BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum;
    }

    /**
     * 按销售状态（及扩展字段）分组，每组只取按生效起期排序后的最后两条记录，分别作为第一、第二阶段
     * @param extendColumns 扩展字段，不为空时按销售状态和扩展字段一起分组
     */
    private Map<Integer, List<DynamicObject>> getStageProjectInfoMap(DynamicObject projectInfo, List<String> extendColumns) {
        DynamicObjectCollection tdzzsentryentity = projectInfo.getDynamicObjectCollection("tdzzsentryentity");
        // 剔除 swyt 为 2 的记录，并按生效起期排序
        tdzzsentryentity = tdzzsentryentity.stream().filter(row -> !"2".equals(row.getString("swyt")))
                .sorted(Comparator.comparing(row -> row.getDate("yxqq")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        Map<Integer, List<DynamicObject>> map = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(tdzzsentryentity)) {
            // Grouping keeps the date order inside each list. The extend column values are joined
            // with no separator after swyt.
            Map<String, List<DynamicObject>> swytMap = tdzzsentryentity.stream().collect(Collectors.groupingBy(row -> {
                if (extendColumns.isEmpty()) {
                    return row.getString("swyt");
                } else {
                    String collect = extendColumns.stream().map(column -> row.getString(column)).collect(Collectors.joining(""));
                    return row.getString("swyt") + collect;
                }
            }));
            // 每组只保留最后两个元素
            swytMap.entrySet().stream().filter(entry -> entry.getValue().size() > 2).forEach(entry -> {
                List<DynamicObject> value = entry.getValue();
                entry.setValue(value.subList(value.size() - 2, value.size()));
            });
            // When any entry remains, both keys 1 and 2 are present, and either list may be empty.
            // With no entries the map stays empty.
            for (int i = 0; i < 2; i++) {
                List<DynamicObject> list = map.getOrDefault(i + 1, new ArrayList<>());
                for (List<DynamicObject> value : swytMap.values()) {
                    if (value.size() >= i + 1) {
                        list.add(value.get(i));
                    }
                }
                map.put(i + 1, list);
            }
        }
        return map;
    }

    public OperationResult reCalc(Long pk) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, TCEPT_PRE_LAND_MEASURE);
        if (dynamicObject != null) {
            Long orgId = (Long) dynamicObject.get("org.id");
            Long projectId = (Long) dynamicObject.get("project.id");
            Long schemeId = (Long) dynamicObject.get("scheme.id");
            String version = dynamicObject.getString("version");
            String swqsytfl = dynamicObject.getString("swqsytfl");
            Integer maxClearPeriod = dynamicObject.getInt("maxclearperiod");
            String billStatus = dynamicObject.getString("billstatus");
            // Only bills with status A are recalculated. Any other status gives a fatal result and
            // saves nothing.
            if (!"A".equals(billStatus)) {
                return OperationResultHelper.getFatalErrorOperateResult("reclac", Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。", "PreLandMeasureService_2", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
            }
            Map<String, BigDecimal> incomeDraftGoodValueMap = getIncomeDraftGoodValueMap(orgId, projectId, schemeId, version);
            // onlyCanSell is true so that the &all keys needed by the income allocation exist.
            Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = getIncomeDraftAdjustTaxGoodValueMap(orgId, projectId, schemeId, version, true);
            List<String> visibleFieldList = getVisibleEntityList(maxClearPeriod);
            DynamicObject projectInfo = getProjectInfo(projectId);
            // 插件扩展
            List<String> extendPluginSaleStateFieldList = getExtendPluginSaleStateFieldList();
            // A project with no rate value uses a rate of zero in the tax formulas.
            BigDecimal zzszsl = projectInfo.get("syslzsl") != null ? projectInfo.getBigDecimal("syslzsl") : BigDecimal.ZERO;
            String yzjsqdff = projectInfo.getString("yzjsqdff");
            // zsfs 0 selects the normal method for the rate lookup. Any other value, including
            // null, selects simple.
            String taxMethod = "0".equals(projectInfo.getString("zsfs")) ? "normal" : "simple";
            // Both date bounds use the current time, so the rate must be valid today.
            BigDecimal zzsjzl = getRate(new Date(), new Date(), ResManager.loadKDString("销售自行开发房地产", "PreLandMeasureService_0", "taxc-tcept", new Object[0]), taxMethod);
            PreLandCalcDto preLandCalcDto = new PreLandCalcDto(orgId, projectId, schemeId, version, maxClearPeriod);
            List<Map<String, Object>> resultListMap = calcData(preLandCalcDto, swqsytfl, incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, visibleFieldList, projectInfo, zzszsl, yzjsqdff, zzsjzl, extendPluginSaleStateFieldList);
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // The old entries are discarded and rebuilt from the computed maps, one entry per map.
            // seq is not copied onto the entry.
            entryentity.clear();
            for (int i = 0; i < resultListMap.size(); i++) {
                Map<String, Object> map = resultListMap.get(i);
                DynamicObject row = entryentity.addNew();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (entry.getKey().equals("seq")) {
                        continue;
                    }
                    row.set(entry.getKey(), entry.getValue());
                }
            }
            // Saving runs through the bill's save operation. The change event fires only after a
            // successful save.
            OperationResult save = OperationServiceHelper.executeOperate("save", getBillNumber(), new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (save.isSuccess()) {
                DeskServiceMediator.fireBillChange(getBillNumber(), pk);
            }
            return save;
        }
        // Null means no bill has this pk. recalc handles that as data that does not exist.
        return null;
    }

    public List<Map<String, Object>> calcData(PreLandCalcDto preLandCalcDto, String swqsytfl, Map<String, BigDecimal> incomeDraftGoodValueMap, Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap, List<String> visibleFieldList, DynamicObject projectInfo, BigDecimal zzszsl, String yzjsqdff, BigDecimal zzsjzl, List<String> extendColumns) {
        List<Map<String, Object>> calcData = new ArrayList<>(16);
        Map<Integer, List<DynamicObject>> projectInfoMap = getStageProjectInfoMap(projectInfo, extendColumns);
        // 二次分配
        String secondaryAllocationType = SchemaDataService.getReshareofunclear(preLandCalcDto.getSchemeId());
        // 面积法比例
        Map<Object, Map<Object, BigDecimal>> splitRatioByArea = IncomeDraftService.calcSplitRatioByArea(preLandCalcDto.getOrgId(), preLandCalcDto.getProjectId(), preLandCalcDto.getSchemeId(), preLandCalcDto.getVersion(), preLandCalcDto.getMaxClearperiod());
        // 按其他比例分配时涉及
        Map<String, BigDecimal> othersplitRadioMap = SchemaDataService.getSplitRadioMap(preLandCalcDto.getSchemeId());
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
        int maxClearperiod = preLandCalcDto.getMaxClearperiod();
        int index = 0;
        for (Map.Entry<Integer, List<DynamicObject>> entry : projectInfoMap.entrySet()) {
            Integer stage = entry.getKey();
            List<DynamicObject> rows = entry.getValue();
            // A stage with no rows gets no rows and no count row.
            if (rows.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> stateCalcData = new ArrayList<>(16);
          // Holds each state's income per period under period&state, plus period&state&all, for
          // the current stage only. calcSecondSlitIncome reads it.
          Map<String, BigDecimal> stateIncomeMap = new HashMap<>();
            for (DynamicObject row : rows) {
                String taxState = TAX_STATE_MAPPING.get(row.getString("swyt"));
                // 按 swqsytfl 跳过不参与计算的销售状态行
                if ("0".equals(swqsytfl) && "un_normal_house".equals(taxState) || "2".equals(swqsytfl) && "un_house".equals(taxState)) {
                    continue;
                }
                Map<String, Object> rowMap = new HashMap<>(32);
                // index runs across both stages and their count rows, so seq is continuous over
                // the whole sheet.
                index++;
                rowMap.put("seq", index);
                String clearPeriod = "0";
                rowMap.put("stage", stage);
                rowMap.put("taxstate", taxState);
                extendColumns.stream().forEach(column -> {
                   rowMap.put(column, row.getString(column));
                });
                for (String field : visibleFieldList) {
                    if (field.startsWith(SALE_TAX_INCOME_)) {
                        String[] split = field.split("_");
                        // The period suffix becomes two digits to match the income keys.
                        // sale_tax_income_3 reads period 03.
                        clearPeriod = String.format("%02d", Integer.parseInt(split[split.length - 1]));
                        // Only stage 1 carries income, and stage 2 rows get zero. Income is keyed
                        // only by period and state, so rows of one state that differ in extend
                        // columns each get the full income of that state.
                        BigDecimal taxIncome = stage == 1 ? getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, taxState, clearPeriod) : BigDecimal.ZERO;
                        BigDecimal taxIncomeAll = stage == 1 ?  getTaxIncomeAll(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, taxState, clearPeriod) : BigDecimal.ZERO;
                        rowMap.put(field, taxIncome);
                        String key = clearPeriod + "&" + taxState;
                        stateIncomeMap.put(key, taxIncome);
                        stateIncomeMap.put(key + "&all", taxIncomeAll);
                    }
                    if (field.startsWith(PRE_RATE_)) {
                        // Every period column gets the same rate, taken from the project row's
                        // yzl.
                        rowMap.put(field, row.getBigDecimal("yzl"));
                    }
                }
                stateCalcData.add(rowMap);
            }
            if (stage == 1) { // 二次分配只在第一阶段计算，并更新各行各清算期的销售收入
                calcSecondSlitIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, secondaryAllocationType, splitRatioByArea, othersplitRadioMap, orderMap, maxClearperiod, stateCalcData, stateIncomeMap);
            }
            for (Map<String, Object> stateCalcDatum : stateCalcData) {
                for (String field : visibleFieldList) {
                    // Runs after the second split, so the amount uses the income after allocation
                    // from the sale_tax_income column of the same period.
                    if (field.startsWith(PRE_LANDTAX_AMOUNT_)) {
                        String suffix = field.replace(PRE_LANDTAX_AMOUNT_, "");
                        BigDecimal taxIncome = (BigDecimal) stateCalcDatum.getOrDefault(SALE_TAX_INCOME_ + suffix, BigDecimal.ZERO);
                        BigDecimal yzl = (BigDecimal) stateCalcDatum.getOrDefault(PRE_RATE_ + suffix, BigDecimal.ZERO);
                        // 预征数据为预征土地增值税的收入金额*预征率
                        if ("1".equals(yzjsqdff)) {
                            // 扣除增值税销项税金的简易预征公式=（预征本期销售金额 - 预征本期销售金额÷（1+增值税实际税率）×销售自行开发房地产预缴率）×预征率
                            BigDecimal landtaxAmount = taxIncome.subtract(taxIncome.divide(BigDecimal.ONE.add(zzszsl), 4, RoundingMode.CEILING).multiply(zzsjzl)).multiply(yzl).setScale(2, RoundingMode.HALF_UP);
                            stateCalcDatum.put(field, landtaxAmount);
                        } else if ("2".equals(yzjsqdff)) { // 不扣除
                            // 简易预征=（预征本期销售金额÷（1+增值税实际税率））×预征率
                            BigDecimal landtaxAmount = taxIncome.divide(BigDecimal.ONE.add(zzszsl), 4, RoundingMode.CEILING).multiply(yzl).setScale(2, RoundingMode.HALF_UP);
                            stateCalcDatum.put(field, landtaxAmount);
                        }
                    }
                }
            }
            calcData.addAll(stateCalcData);
            index++;
            // The count row is added only after this stage's rows are in calcData, because getsum
            // reads the totals from there.
            calcData.add(newCountRow(index, visibleFieldList, stage, calcData));
        }
        return calcData;
    }

    private void calcSecondSlitIncome(Map<String, BigDecimal> incomeDraftGoodValueMap, Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap,
                                      String secondaryAllocationType, Map<Object, Map<Object, BigDecimal>> splitRatioByArea, Map<String, BigDecimal> othersplitRadioMap,
                                      Map<Integer, ClearPeriodEnum> orderMap, int maxClearperiod, List<Map<String, Object>> stateCalcData, Map<String, BigDecimal> stateIncomeMap) {
        // orderMap needs an entry for every index up to maxclearperiod. A state total is found
        // only when the enum code equals the two-digit period text written by calcData, and is
        // zero otherwise.
        for (int i = 1; i <= maxClearperiod; i++) {
            String code = orderMap.get(i).getCode();
            BigDecimal ptzz = stateIncomeMap.getOrDefault(code + "&" + TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal fptzz = stateIncomeMap.getOrDefault(code + "&" + TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal qtlxfc = stateIncomeMap.getOrDefault(code + "&" + TaxStateEnum.UN_HOUSE.getCode(), BigDecimal.ZERO);
            // getStageProjectInfoMap drops swyt 2 rows, which map to the unpriced state, so
            // stateIncomeMap has no unpriced rows. The unpriced income is read from the draft maps
            // instead.
            BigDecimal fqsyt = getTaxIncome(incomeDraftGoodValueMap, incomeDraftAdjustTaxGoodValueMap, TaxStateEnum.UN_CALC_STATE.getCode(), code);
            if ("income".equals(secondaryAllocationType)) {
                // 按收入比例分配，需要考虑 简易计税及其他状态的金额（是否缴纳土地增值税为是的）
                BigDecimal ptzzO = stateIncomeMap.getOrDefault(code + "&" + TaxStateEnum.NORMAL_HOUSE.getCode()+ "&all", BigDecimal.ZERO);
                BigDecimal fptzzO = stateIncomeMap.getOrDefault(code + "&" + TaxStateEnum.UN_NORMAL_HOUSE.getCode() + "&all", BigDecimal.ZERO);
                BigDecimal qtlxfcO = stateIncomeMap.getOrDefault(code + "&" + TaxStateEnum.UN_HOUSE.getCode() + "&all", BigDecimal.ZERO);
                BigDecimal total = ptzzO.add(fptzzO).add(qtlxfcO);
                if (total.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal ptzzShare = fqsyt.multiply(ptzzO.divide(total, 10, RoundingMode.HALF_UP));
                    ptzz = ptzz.add(ptzzShare);
                    BigDecimal fptzzShare = fqsyt.multiply(fptzzO.divide(total, 10, RoundingMode.HALF_UP));
                    fptzz = fptzz.add(fptzzShare);
                    qtlxfc = qtlxfc.add(fqsyt.subtract(ptzzShare).subtract(fptzzShare));
                }
            } else if ("area".equals(secondaryAllocationType)) {
                // 按面积比例分配
                BigDecimal ratioNormal = splitRatioByArea.getOrDefault(code, new HashMap<>()).getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal ratioUNormal = splitRatioByArea.getOrDefault(code, new HashMap<>()).getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal ptzzShare = fqsyt.multiply(ratioNormal);
                ptzz = ptzz.add(ptzzShare);
                BigDecimal fptzzShare = fqsyt.multiply(ratioUNormal);
                fptzz = fptzz.add(fptzzShare);
                qtlxfc = qtlxfc.add(fqsyt.subtract(ptzzShare).subtract(fptzzShare));
            } else if ("other".equals(secondaryAllocationType)) {
                // 其他 按比例划分
                BigDecimal ratioNormal = othersplitRadioMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal ratioUNormal = othersplitRadioMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal ptzzShare = fqsyt.multiply(ratioNormal);
                ptzz = ptzz.add(ptzzShare);
                BigDecimal fptzzShare = fqsyt.multiply(ratioUNormal);
                fptzz = fptzz.add(fptzzShare);
                qtlxfc = qtlxfc.add(fqsyt.subtract(ptzzShare).subtract(fptzzShare));
            } else if ("not".equals(secondaryAllocationType)) {
                // 不分配 不用处理
            }
            // Overwrites each period's income on every row of a matching state. Rows in other
            // states keep their values.
            for (Map<String, Object> stateCalcDatum : stateCalcData) {
                String taxstate = (String) stateCalcDatum.get("taxstate");
                if (TaxStateEnum.NORMAL_HOUSE.getCode().equals(taxstate)) {
                    stateCalcDatum.put(SALE_TAX_INCOME_ + i, ptzz);
                } else if (TaxStateEnum.UN_NORMAL_HOUSE.getCode().equals(taxstate)) {
                    stateCalcDatum.put(SALE_TAX_INCOME_ + i, fptzz);
                } else if (TaxStateEnum.UN_HOUSE.getCode().equals(taxstate)) {
                    stateCalcDatum.put(SALE_TAX_INCOME_ + i, qtlxfc);
                }
            }
        }
    }

    /**
     * 获取扩展插件中扩展的销售状态分组字段
     */
    public List<String> getExtendPluginSaleStateFieldList() {
        List<String> fieldList = new ArrayList<>();
        // The default implementation is passed to the proxy, and the first result list returned is
        // used. With no result the list stays empty, and rows are grouped by swyt alone.
        IPreLandMeasureService defaultPreLandMeasure = new DefaultPreLandMeasureImpl();
        PluginProxy<IPreLandMeasureService> pluginProxy = PluginProxy.create(defaultPreLandMeasure, IPreLandMeasureService.class, TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE, null);
        List<List<String>> resultList = pluginProxy.callReplaceIfPresent(service -> service.getSaleStateColumns());
        if (resultList != null && resultList.size() > 0) {
            return resultList.get(0);
        }
        return fieldList;
    }

    @Override
    public String getBillNumber() {
        return TCEPT_PRE_LAND_MEASURE;
    }

    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_PRE_LAND_MEASURE);
        // The id is cleared so that saving creates a new bill. The copy gets the new version, a
        // fresh bill number for the source org and status A, so reCalc will accept it.
        DynamicObject newObj =(DynamicObject) new CloneUtils(false, true).clone(single);
        newObj.set("id", null);
        newObj.set("version", newVersion);
        Object billno= DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus","A");
        // The scheme reference is replaced with the scheme passed in, loaded as a full object.
        newObj.set("scheme",BusinessDataServiceHelper.loadSingle(scheme, "tcept_scheme"));
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        return ServiceResultUtils.returnResultHandler(save[0]);
    }

    @Override
    public boolean isSupportRecalc() {
        return true;
    }

    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // recalc checks that the bill exists before reCalc runs. A fatal result from reCalc, such
        // as a wrong status, is converted through getResultMapFormOpRe.
        boolean exists = QueryServiceHelper.exists(getBillNumber(), billpk);
        if (exists) {
            OperationResult operationResult = reCalc(billpk);
            if (operationResult != null) {
                return AbstractDeskMeasureService.getResultMapFormOpRe(null, operationResult);
            }
        }
        // A missing bill, or a null result from reCalc, returns a failure with code -1 and a
        // data-not-found message.
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。", "PreLandMeasureService_1", "taxc-tcept", new Object[0]), null);
    }


}
