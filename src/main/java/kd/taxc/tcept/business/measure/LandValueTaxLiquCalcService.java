/*
 * Builds a land value tax liquidation trial table as a list of row maps, and rebuilds, saves,
 * copies and recalculates the bill that stores that table. callMeasureTable loads every source
 * figure once into a NeedDataParams holder. It then walks the table rows grouped by calculation
 * order. Order-1 rows are filled from the holder by the row-specific calc methods, and later rows
 * are derived from rows already kept in a shared row-number map. Each amount column is keyed by
 * one of four prefixes plus a period index from 1 to clearperiod, and every row also gets an "hj"
 * total. reCalc and the desk-measure overrides load the stored bill, rebuild it through
 * callMeasureTable, and save or clone it.
 */
package kd.taxc.tcept.business.measure;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.AbstractDeskMeasureService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.IncomeAdjustDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.business.draft.QiTaAdjustDraftService;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.BaseCostItemEnum;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.LandValueTaxTableEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * 土地增值税清算试算表计算
 */
public class LandValueTaxLiquCalcService implements AbstractDeskMeasureService {
    /**
     * Used only in copy, to log a failed save before the transaction is rolled back.
     */
    private static final Log LOGGER = LogFactory.getLog(LandValueTaxLiquCalcService.class);
    /**
     * Entry table under which this bill's manual adjustment records are deleted, queried and
     * copied through ManualAdjustDetailService.
     */
    public static final String ADJUST_DETAIL_TABLE = "tcept_liquida_calc_entryentity";
    /**
     * Bill entity key, used to load and save the bill, to report getBillNumber and to fire the
     * bill-change event after a successful recalculation.
     */
    public static final String ENTITY_KEY = "tcept_liquida_calc";
    public static final String ADJUST_CACHE_KEY = "AdjustRecordDto";
    /**
     * Prefixes of the four amount column groups. A column key is a prefix plus a period index,
     * such as "qtlxfc2". The list order is the order in which derived rows and totals visit the
     * columns.
     */
    public static final ArrayList<String> FIELD_PREFIX = Lists.newArrayList("ptzz", "fptzz", "qtlxfc", "fqsyt");

    /**
     * 初步计算 试算表
     *
     * @param orgid           组织
     * @param projectId       项目
     * @param schemeId        方案
     * @param version         版本
     * @param clearperiod     清算周期
     * @param swytfl          税务业态分类
     * @param billid          单据主键
     * @param removeManualAdj true丢弃手工调整分录数据 false取原分录数据
     * @return 返回表格结构数据
     */
    public static List<Map<String, Object>> callMeasureTable(Long orgid,
                                                             Long projectId,
                                                             Long schemeId,
                                                             String version,
                                                             int clearperiod,
                                                             String swytfl,
                                                             Long billid,
                                                             boolean removeManualAdj,
                                                             List<AdjustRecordDto> adjustRecordDtos) {
        ArrayList<Map<String, Object>> result = new ArrayList<>(32);
        // Stored adjustments for billid are deleted before any source data is read. The
        // adjustRecordDtos passed in are still grouped into the parameter holder as given.
        if (removeManualAdj) {
            //清空历史手工调整记录
            ManualAdjustDetailService.deleteDataByBiz(ADJUST_DETAIL_TABLE, billid);
        }

        //必要数据准备
        NeedDataParams needDataParams = NeedDataParams.build(orgid, projectId, schemeId, version,
                swytfl,
                billid,
                removeManualAdj, adjustRecordDtos, clearperiod);


        //根据顺序排序
        TreeMap<Integer, List<LandValueTaxTableEnum>> orderMap = Arrays.stream(LandValueTaxTableEnum.values()).sorted(Comparator.comparing(a -> a.getCalcOrder()))
                .collect(Collectors.groupingBy(col -> col.getCalcOrder(),
                        TreeMap::new, Collectors.toList()));

        // Rows computed so far, keyed by row number. Derived rows read their operands from here,
        // and a row not yet stored reads as zero in every column. The calc orders in
        // LandValueTaxTableEnum must therefore place each source row before the rows that use it.
        Map<Integer, Map<String, Object>> tableMap = new HashMap<>(64);
        //根据计算顺序进行遍历
        for (Map.Entry<Integer, List<LandValueTaxTableEnum>> entry : orderMap.entrySet()) {
            // Within one calc order, rows are sorted by row number so that rows sharing an order
            // are handled in a fixed sequence.
            List<LandValueTaxTableEnum> landValueTaxTableEnums = entry.getValue();
            //根据rowno排序（解决calcorder重复问题）
            landValueTaxTableEnums.sort(Comparator.comparing(a -> a.getRowNo()));
            for (LandValueTaxTableEnum tableRow : landValueTaxTableEnums) {


                // Holds rowno, item, the per-period amount columns and finally hj. reCalc copies
                // every key onto an entry row of the same field name, so any key added here must
                // exist as an entry field.
                Map<String, Object> rowMap = new HashMap<>(64);
                rowMap.put("rowno", tableRow.getRowNo());
                rowMap.put("item", tableRow.getRowName());

                //计算顺序1 外部数据
                if (tableRow.getCalcOrder() == 1) {
                    // An order-1 row with no case in calcOuterDataLevel gets only rowno and item,
                    // and its hj comes out as zero because every column is missing.
                    calcOuterDataLevel(tableRow, rowMap, needDataParams, clearperiod, FIELD_PREFIX);
                }
                //其余 表内数据
                else {

                    // Formulas here read only tableMap. The current rowMap is still empty when
                    // passed in, so each helper starts from zero.
                    calcInnerDataLevel(tableRow, rowMap, tableMap, clearperiod, FIELD_PREFIX);
                }
                /*第15至20行的分期适用列置0*/
                if (tableRow.getRowNo() >= 15 && tableRow.getRowNo() <= 20) {
                    // Runs after the row's formula, so rows 15 to 20 show zero in every fqsyt
                    // column whatever was computed. Later rows then read those zeros from tableMap
                    // too; for example, row 20 subtracts the zeroed row 19 from the zeroed row 18
                    // in those columns.
                    for (int i = 1; i <= clearperiod; i++) {
                        String columnKey = "fqsyt" + i;
                        rowMap.put(columnKey, BigDecimal.ZERO);
                    }
                }


                //第15、16、17行不计算合计
                BigDecimal rowHj = BigDecimal.ZERO;
                // Rows 15 to 17 hold ratios and rates rather than amounts, so they keep an hj of
                // zero. Every other row sums all of its columns.
                if (tableRow.getRowNo() < 15 || tableRow.getRowNo() > 17) {
                    rowHj = calcHjColumn(tableRow.getRowNo(), rowMap, clearperiod, FIELD_PREFIX);
                }
                rowMap.put("hj", rowHj);
                // The row is stored only after its columns and hj are final, so rows computed
                // later see the finished values.
                tableMap.put(tableRow.getRowNo(), rowMap);
            }
        }

        //  改变外层结果集
        result.addAll(tableMap.values());
        //核定征收方式情形 判断
        Boolean showDjdjmethod = TaxPredicationService.getInstance().isNeedDjdjmethodRow();

        // Unless the extension point asks for them, rows 3 and 7 are filtered out of the result.
        // The result list takes tableMap's HashMap iteration order, so each map's own rowno is
        // what places it.
        if (!showDjdjmethod) {
            // djdjmethod is the empty string when no other-adjustment draft exists.
            String djdjmethod = needDataParams.getDjdjmethod();
            Iterator<Map<String, Object>> iterator = result.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                Integer rowno = (Integer) next.get("rowno");
                /*按djdjmethod移除第3行或第7行*/
                if ((rowno == 3 && !"1".equals(djdjmethod)) || (rowno == 7 && !"2".equals(djdjmethod))) {
                    iterator.remove();
                }
            }
        }

        // One map per table row that was not filtered out. The maps are mutable and are written
        // straight onto bill entries by reCalc.
        return result;
    }

    /**
     * 处理外部数据
     *
     * @param tableRow           行枚举类
     * @param rowMap             行结果集
     * @param needDataParams     所需外部数据
     * @param clearperiod        清算周期
     * @param amountFieldPrefixs 字段前缀数组
     */
    private static void calcOuterDataLevel(LandValueTaxTableEnum tableRow,
                                           Map<String, Object> rowMap,
                                           NeedDataParams needDataParams,
                                           int clearperiod,
                                           ArrayList<String> amountFieldPrefixs) {
        // Rows 6, 8, 10, 11 and 13 share calcSixRow and differ only in the deduction item field it
        // reads. A row number without a case leaves the amount columns unset.
        switch (tableRow.getRowNo()) {

            case 2: {
                //2 销售收入
                calcTwoRow(rowMap, needDataParams, clearperiod);
                break;
            }
            case 3: {
                //3 与7互斥
                calcThreeRow(rowMap, needDataParams, clearperiod, amountFieldPrefixs);
                break;
            }
            //6土地成本
            case 6: {
                calcSixRow(rowMap, needDataParams, clearperiod, "tdcb");
                break;
            }
            case 7: {
                //7 与3互斥
                calcSevenRow(rowMap, needDataParams, clearperiod, amountFieldPrefixs);
                break;
            }
            //8房地产开发成本
            case 8: {
                calcSixRow(rowMap, needDataParams, clearperiod, "fdcdevcb");
                break;
            }
            //10财务费用
            case 10: {
                calcSixRow(rowMap, needDataParams, clearperiod, "cwfy");
                break;
            }
            //11 其他房地产开发费用
            case 11: {
                calcSixRow(rowMap, needDataParams, clearperiod, "qtfdcdevfy");
                break;
            }
            //12成本拆分的税金加手工调整
            case 12: {
                calcTwelveRow(tableRow, rowMap, needDataParams, clearperiod, amountFieldPrefixs);
                break;
            }
            //13其他扣除项目
            case 13: {
                calcSixRow(rowMap, needDataParams, clearperiod, "qtkcxm");
                break;
            }
            //19已预缴土地增值税
            case 19: {
                calcNineteenRow(rowMap, needDataParams, clearperiod);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 19 已预缴土地增值税
     *
     * @param rowMap         行集合
     * @param needDataParams 外部数据
     * @param clearperiod    清算周期
     */
    private static void calcNineteenRow(Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod) {
        // Unlike the other sources, this map is keyed by tax state code first. Each state's map
        // holds keys "pre_landtax_amount_<i>", indexed by period number directly rather than
        // through ClearPeriodEnum.
        Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup = needDataParams.getYjTzsCsTaxTypeGroup();


        for (int i = 1; i <= clearperiod; i++) {
            // A missing state or period key falls back to zero, so for each period all four
            // columns are written.
            Map<String, BigDecimal> normalHouseAmounts = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), new HashMap<>());
            Map<String, BigDecimal> unNormalHouseAmounts = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), new HashMap<>());
            Map<String, BigDecimal> unHouseAmounts = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), new HashMap<>());
            Map<String, BigDecimal> unCalcStateAmounts = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.UN_CALC_STATE.getCode(), new HashMap<>());

            BigDecimal ptzz = normalHouseAmounts.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);
            BigDecimal fptzz = unNormalHouseAmounts.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);
            BigDecimal qtlxfc = unHouseAmounts.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);
            BigDecimal fqsyt = unCalcStateAmounts.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);

            // Each value is rounded to 4 places, half-up, the same as the other external rows.
            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }
    }

    /**
     * 12 成本拆分的税金加手工调整
     *
     * @param tableRow           行枚举类
     * @param rowMap             行集合
     * @param needDataParams     外部数据
     * @param clearperiod        清算周期
     * @param amountFieldPrefixs 字段前缀
     */
    private static void calcTwelveRow(LandValueTaxTableEnum tableRow,
                                      Map<String, Object> rowMap,
                                      NeedDataParams needDataParams,
                                      int clearperiod,
                                      ArrayList<String> amountFieldPrefixs) {
        // Period code → "<prefix>taxamount" → amount. It is loaded in build from the cost split
        // draft for the tax cost item BaseCostItemEnum.SJ.
        Map<Object, Map<String, BigDecimal>> sjGroup = needDataParams.getFtDgSjGroup();


        // Cell key → adjustment records. In the shown calculation, row 12 is the only row that
        // adds manual adjustments.
        Map<String, List<AdjustRecordDto>> adjustDetailDtoMap = needDataParams.getAdjustDetailDtoMap();

        //清算周期顺序map
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();

        for (int i = 1; i <= clearperiod; i++) {

            // Period index i maps to the ClearPeriodEnum whose code keys the period maps. getCode
            // is called on the lookup directly, so every index up to clearperiod must be present
            // in the order map.
            String code = orderMap.get(i).getCode();

            // A period with no split data contributes zero in all four columns, before adjustments
            // are added.
            Map<String, BigDecimal> periodTaxAmounts = sjGroup.getOrDefault(code, new HashMap<>());

            BigDecimal ptzz = periodTaxAmounts.getOrDefault("ptzztaxamount", BigDecimal.ZERO);
            BigDecimal fptzz = periodTaxAmounts.getOrDefault("fptzztaxamount", BigDecimal.ZERO);
            BigDecimal qtlxfc = periodTaxAmounts.getOrDefault("qtlxfctaxamount", BigDecimal.ZERO);
            BigDecimal fqsyt = periodTaxAmounts.getOrDefault("fqsyttaxamount", BigDecimal.ZERO);

            // Adds the manual adjustment for this cell. For example, key "12fptzz2" targets period
            // 2's fptzz column: a base of 1000 with a converted adjust value of -200 becomes 800
            // before rounding.
            ptzz = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, ptzz, "ptzz");
            fptzz = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, fptzz, "fptzz");
            qtlxfc = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, qtlxfc, "qtlxfc");
            fqsyt = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, fqsyt, "fqsyt");


            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }

    }

    /**
     * Builds the cell key as rowno + prefix + column index, the same shape as the subbizid +
     * bizfield key used to group records in NeedDataParams.build. When the key is absent, the base
     * amount is returned unchanged.
     */
    private static BigDecimal addAdjustAmount(int rowno, Map<String, List<AdjustRecordDto>> adjustDetailMap, int columnindex, BigDecimal ptzz, String fieldPrefix) {
        String key = rowno + fieldPrefix + columnindex;
        if (adjustDetailMap.containsKey(key)) {
            // Only the first record of a group is applied; any further records grouped under the
            // same cell key are not added.
            AdjustRecordDto changeData = adjustDetailMap.get(key).get(0);
            String adjustvalue = changeData.getAdjustvalue();

            BigDecimal changeAmount = ManualAdjustDetailService.convertBigDecimal(adjustvalue);
            ptzz = ptzz.add(changeAmount);
        }
        return ptzz;
    }

    /**
     * 7 djdjmethod为2时取数，取负数
     *
     * @param rowMap             行集合
     * @param needDataParams     外部数据
     * @param clearperiod        清算周期
     * @param amountFieldPrefixs 字段前缀
     */
    private static void calcSevenRow(Map<String, Object> rowMap,
                                     NeedDataParams needDataParams,
                                     int clearperiod,
                                     ArrayList<String> amountFieldPrefixs) {
        // Reads qtSplitTaxTypeGroup, which is period code → state column code → amount. It fills
        // values only for djdjmethod "2" and stores them negated, so a source of 300 becomes -300
        // and lowers row 5, which sums rows 6 and 7.
        String djdjmethod = needDataParams.getDjdjmethod();
        if ("2".equals(djdjmethod)) {
            // This is the same map that row 3 reads. The djdjmethod value decides which of the two
            // rows carries the figures.
            Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = needDataParams.getQtSplitTaxTypeGroup();
            //清算周期顺序map
            Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();

            for (int i = 1; i <= clearperiod; i++) {
                String code = orderMap.get(i).getCode();
                Map<String, BigDecimal> swytflMap = qtSplitTaxTypeGroup.getOrDefault(code, new HashMap<>());

                BigDecimal ptzz = swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fptzz = swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal qtlxfc = swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fqsyt = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getColumnCode(), BigDecimal.ZERO);

                // Rounding to 4 places happens before the sign is flipped, so the stored value is
                // the exact negation of the rounded amount.
                rowMap.put("ptzz" + i, BigDecimal.ZERO.subtract(ptzz.setScale(4, RoundingMode.HALF_UP)));
                rowMap.put("fptzz" + i, BigDecimal.ZERO.subtract(fptzz.setScale(4, RoundingMode.HALF_UP)));
                rowMap.put("qtlxfc" + i, BigDecimal.ZERO.subtract(qtlxfc.setScale(4, RoundingMode.HALF_UP)));
                rowMap.put("fqsyt" + i, BigDecimal.ZERO.subtract(fqsyt.setScale(4, RoundingMode.HALF_UP)));
            }
        } else {
            //彻底设置成 0
            for (int i = 1; i <= clearperiod; i++) {
                // For any other method, explicit zeros are written in every column. Row 5, row 1's
                // neighbours and the totals then find a real zero rather than a missing key.
                for (String fieldPrefix : amountFieldPrefixs) {
                    rowMap.put(fieldPrefix + i, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 按扣除项目取分期分业态数据
     *
     * @param rowMap         行集合
     * @param needDataParams 外部数据
     * @param clearperiod    清算周期
     * @param xm             扣除项目字段
     */
    private static void calcSixRow(Map<String, Object> rowMap,
                                   NeedDataParams needDataParams,
                                   int clearperiod,
                                   String xm
    ) {
        // Period code → tax state code → deduction item field → amount. xm picks the item: for
        // example "tdcb" for row 6, "fdcdevcb" for row 8 or "cwfy" for row 10.
        Map<Object, Map<Object, Map<String, BigDecimal>>> qtSplitTaxTypeGroup = needDataParams.getAddDecutPeriodSplitTaxTypeGroup();
        //清算周期顺序map
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();

        for (int i = 1; i <= clearperiod; i++) {
            String code = orderMap.get(i).getCode();
            Map<Object, Map<String, BigDecimal>> swytflMap = qtSplitTaxTypeGroup.getOrDefault(code, new HashMap<>());
            // A missing period, state or item each falls back to zero, so a row with no draft data
            // gets zeros in all columns.
            BigDecimal ptzz = swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);
            BigDecimal fptzz = swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);
            BigDecimal qtlxfc = swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);
            BigDecimal fqsyt = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);


            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }

    }

    /**
     * 3 djdjmethod为1时取数
     *
     * @param rowMap             行集合
     * @param needDataParams     外部数据
     * @param clearperiod        清算周期
     * @param amountFieldPrefixs 字段前缀
     */
    private static void calcThreeRow(Map<String, Object> rowMap,
                                     NeedDataParams needDataParams,
                                     int clearperiod,
                                     ArrayList<String> amountFieldPrefixs) {
        // Mirrors calcSevenRow, but fills values only for djdjmethod "1" and keeps the sign as
        // read. Other methods write zeros in every column.
        String djdjmethod = needDataParams.getDjdjmethod();
        if ("1".equals(djdjmethod)) {
            Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = needDataParams.getQtSplitTaxTypeGroup();
            //清算周期顺序map
            Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();

            for (int i = 1; i <= clearperiod; i++) {
                String code = orderMap.get(i).getCode();
                Map<String, BigDecimal> swytflMap = qtSplitTaxTypeGroup.getOrDefault(code, new HashMap<>());
                BigDecimal ptzz = swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fptzz = swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal qtlxfc = swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fqsyt = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getColumnCode(), BigDecimal.ZERO);

                rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
                rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
                rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
                rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
            }
        } else {
            //彻底设置成 0
            for (int i = 1; i <= clearperiod; i++) {
                for (String fieldPrefix : amountFieldPrefixs) {
                    rowMap.put(fieldPrefix + i, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 2 销售收入
     *
     * @param rowMap         行集合
     * @param needDataParams 外部数据
     * @param clearperiod    清算周期
     */
    private static void calcTwoRow(Map<String, Object> rowMap,
                                   NeedDataParams needDataParams,
                                   int clearperiod) {
        // zzssl is 1 plus the project rate, and room-detail sums are divided by it. For example, a
        // rate of 0.09 gives 1.09, and 109 becomes 100.0000000000 at scale 10.
        BigDecimal zzssl = needDataParams.getZzssl();
        String secondaryAllocationType = needDataParams.getSecondaryAllocationType(); //income  area other not
        Map<String, BigDecimal> secondaryAllocationRatioMap = needDataParams.getSecondaryAllocationRatioMap();
        // Scale used for the intermediate divisions and share ratios. Stored cells are rounded to
        // 4 places only at the end of each period.
        int scale = 10;
        // Room detail is period code → state code → sub key → amount. The three income-adjust maps
        // have the same shape but use the states' qt codes at the second level.
        Map<Object, Map<Object, Map<Object, BigDecimal>>> roomDetailGoodValueGroup = needDataParams.getRoomDetailGoodValueGroup();
        Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenue2Group = needDataParams.getNotaxrevenue2Group();
        Map<Object, Map<Object, Map<Object, BigDecimal>>> stxsincomenotaxGroup = needDataParams.getStxsincomenotaxGroup();
        Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenueGroup = needDataParams.getNotaxrevenueGroup();
        Map<Object, Map<Object, BigDecimal>> incomeRoomAreaGroup = needDataParams.getIncomeRoomAreaGroup();

        // Keys are a period code concatenated with a state code. Only the "income" allocation
        // reads this map, and only as extra weights.
        Map<String, BigDecimal> srtzdgHsHzMap = needDataParams.getIncomeDraftAdjustTaxGoodValueMap();

        //清算周期顺序map
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();


        for (int i = 1; i <= clearperiod; i++) {

            // fqsytHj collects the whole unclassified-state amount. fqsyt collects only its "yes"
            // sub-key, which is the part the allocation branches spread over the other three
            // states.
            BigDecimal fqsytHj = BigDecimal.ZERO;
            BigDecimal ptzz = BigDecimal.ZERO;
            BigDecimal fptzz = BigDecimal.ZERO;
            BigDecimal qtlxfc = BigDecimal.ZERO;
            BigDecimal fqsyt = BigDecimal.ZERO;

            //普通住宅收入
            //非 普通住宅收入
            //其他用途房产
            String code = orderMap.get(i).getCode();
            // Room-detail sums per state are divided by zzssl before being added. The undivided
            // sums ptzzO, fptzzO and qtlxfcO are kept as weights for the "income" allocation.
            Map<Object, Map<Object, BigDecimal>> swytflMap = roomDetailGoodValueGroup.getOrDefault(code, new HashMap<>());
            BigDecimal ptzzO = getReduceAmount(swytflMap, TaxStateEnum.NORMAL_HOUSE.getCode());
            ptzz = ptzz.add(ptzzO.divide(zzssl, scale, RoundingMode.HALF_UP));
            BigDecimal fptzzO = getReduceAmount(swytflMap, TaxStateEnum.UN_NORMAL_HOUSE.getCode());
            fptzz = fptzz.add(fptzzO.divide(zzssl, scale, RoundingMode.HALF_UP));
            BigDecimal qtlxfcO = getReduceAmount(swytflMap, TaxStateEnum.UN_HOUSE.getCode());
            qtlxfc = qtlxfc.add(qtlxfcO.divide(zzssl, scale, RoundingMode.HALF_UP));
            // The unclassified state's full sum, also divided by zzssl, starts fqsytHj.
            fqsytHj = fqsytHj.add(getReduceAmount(swytflMap, TaxStateEnum.UN_CALC_STATE.getCode()).divide(zzssl, scale, RoundingMode.HALF_UP));


            // Within the unclassified state, the "yes" sub-key is also taken on its own and
            // divided the same way.
            Map<Object, BigDecimal> unCalcStateAmounts = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getCode(), new HashMap<>());
            fqsyt = fqsyt.add(unCalcStateAmounts.getOrDefault("yes", BigDecimal.ZERO).divide(zzssl, scale, RoundingMode.HALF_UP));
            // The three income-adjust maps are added as read, with no division by zzssl. Each
            // repeats the same pattern: per-state sums into the three state columns and fqsytHj,
            // and the "yes" part into fqsyt.
            swytflMap = notaxrevenue2Group.getOrDefault(code, new HashMap<>());
            ptzz = ptzz.add(getReduceAmount(swytflMap, TaxStateEnum.NORMAL_HOUSE.getQtCode()));
            fptzz = fptzz.add(getReduceAmount(swytflMap, TaxStateEnum.UN_NORMAL_HOUSE.getQtCode()));
            qtlxfc = qtlxfc.add(getReduceAmount(swytflMap, TaxStateEnum.UN_HOUSE.getQtCode()));
            fqsytHj = fqsytHj.add(getReduceAmount(swytflMap, TaxStateEnum.UN_CALC_STATE.getQtCode()));


            // The "yes" lookup uses the qt code of the unclassified state, matching the
            // second-level keys of the adjust maps.
            unCalcStateAmounts = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getQtCode(), new HashMap<>());
            fqsyt = fqsyt.add(unCalcStateAmounts.getOrDefault("yes", BigDecimal.ZERO));

            swytflMap = stxsincomenotaxGroup.getOrDefault(code, new HashMap<>());
            ptzz = ptzz.add(getReduceAmount(swytflMap, TaxStateEnum.NORMAL_HOUSE.getQtCode()));
            fptzz = fptzz.add(getReduceAmount(swytflMap, TaxStateEnum.UN_NORMAL_HOUSE.getQtCode()));
            qtlxfc = qtlxfc.add(getReduceAmount(swytflMap, TaxStateEnum.UN_HOUSE.getQtCode()));
            fqsytHj = fqsytHj.add(getReduceAmount(swytflMap, TaxStateEnum.UN_CALC_STATE.getQtCode()));


            unCalcStateAmounts = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getQtCode(), new HashMap<>());
            fqsyt = fqsyt.add(unCalcStateAmounts.getOrDefault("yes", BigDecimal.ZERO));

            swytflMap = notaxrevenueGroup.getOrDefault(code, new HashMap<>());
            ptzz = ptzz.add(getReduceAmount(swytflMap, TaxStateEnum.NORMAL_HOUSE.getQtCode()));
            fptzz = fptzz.add(getReduceAmount(swytflMap, TaxStateEnum.UN_NORMAL_HOUSE.getQtCode()));
            qtlxfc = qtlxfc.add(getReduceAmount(swytflMap, TaxStateEnum.UN_HOUSE.getQtCode()));
            fqsytHj = fqsytHj.add(getReduceAmount(swytflMap, TaxStateEnum.UN_CALC_STATE.getQtCode()));

            unCalcStateAmounts = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getQtCode(), new HashMap<>());
            fqsyt = fqsyt.add(unCalcStateAmounts.getOrDefault("yes", BigDecimal.ZERO));

            //二次分摊 income  area other not
            if ("income".equals(secondaryAllocationType)) {
                //加入收入调整的含税货值作为分摊依据
                ptzzO = ptzzO.add(srtzdgHsHzMap.getOrDefault(code + TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO));
                // Weights are the undivided room-detail sums plus this period's tax-inclusive
                // income adjustment values. The unclassified state itself carries no weight.
                fptzzO = fptzzO.add(srtzdgHsHzMap.getOrDefault(code + TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO));
                qtlxfcO = qtlxfcO.add(srtzdgHsHzMap.getOrDefault(code + TaxStateEnum.UN_HOUSE.getCode(), BigDecimal.ZERO));
                // Only the three classified states form the weight total, so the shares of fqsyt
                // sum to roughly all of it, subject to the ratio rounding at scale 10.
                BigDecimal total = ptzzO.add(fptzzO).add(qtlxfcO);
                // When the total is not positive, nothing is shared and fqsyt keeps the "yes" sum.
                if (total.compareTo(BigDecimal.ZERO) > 0) {
                    // Worked case: fqsytHj is 100, fqsyt is 60, and the weights are 300, 100 and
                    // 0. The ratios 0.75, 0.25 and 0 give shares of 45, 15 and 0, and fqsyt then
                    // becomes 100 - 60 = 40.
                    BigDecimal ptzzShare = fqsyt.multiply(ptzzO.divide(total, scale, RoundingMode.HALF_UP));
                    ptzz = ptzz.add(ptzzShare);
                    BigDecimal fptzzShare = fqsyt.multiply(fptzzO.divide(total, scale, RoundingMode.HALF_UP));
                    fptzz = fptzz.add(fptzzShare);
                    BigDecimal qtlxfcShare = fqsyt.multiply(qtlxfcO.divide(total, scale, RoundingMode.HALF_UP));
                    qtlxfc = qtlxfc.add(qtlxfcShare);
                    //最后一位 算补数
                    fqsyt = fqsytHj.subtract(ptzzShare.add(fptzzShare).add(qtlxfcShare));
                }
            } else if ("area".equals(secondaryAllocationType)) {
                // Area values from calcSplitRatioByArea for this period multiply fqsyt directly,
                // with no normalisation here. A missing state counts as zero, so that state's
                // share is zero.
                BigDecimal areaNormal = incomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal areaUNormal = incomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal areaUnhouse = incomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), BigDecimal.ZERO);

                // Whatever the three shares add up to is taken from fqsytHj, so the unclassified
                // column keeps the remainder.
                BigDecimal ptzzShare = fqsyt.multiply(areaNormal);

                BigDecimal fptzzShare = fqsyt.multiply(areaUNormal);

                BigDecimal qtlxfcShare = fqsyt.multiply(areaUnhouse);
                ptzz = ptzz.add(ptzzShare);
                fptzz = fptzz.add(fptzzShare);
                qtlxfc = qtlxfc.add(qtlxfcShare);
                //最后一位 算补数
                fqsyt = fqsytHj.subtract(ptzzShare.add(fptzzShare).add(qtlxfcShare));

            } else if ("other".equals(secondaryAllocationType)) {
                // Per-state values from the scheme's split ratio map, keyed by state code,
                // multiply fqsyt the same way. They are the same for every period.
                BigDecimal ratioNormal = secondaryAllocationRatioMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal ratioUNormal = secondaryAllocationRatioMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
                BigDecimal ratioUnhouse = secondaryAllocationRatioMap.getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), BigDecimal.ZERO);

                BigDecimal ptzzShare = fqsyt.multiply(ratioNormal);
                ptzz = ptzz.add(ptzzShare);

                BigDecimal fptzzShare = fqsyt.multiply(ratioUNormal);
                fptzz = fptzz.add(fptzzShare);
                BigDecimal qtlxfcShare = fqsyt.multiply(ratioUnhouse);
                qtlxfc = qtlxfc.add(qtlxfcShare);
                //最后一位 算补数
                fqsyt = fqsytHj.subtract(ptzzShare.add(fptzzShare).add(qtlxfcShare));

            } else if ("not".equals(secondaryAllocationType)) {
                //不分摊，全部算作未清部分。
                fqsyt = fqsytHj;
            }

            // For an allocation type matching none of the four branches, fqsyt stays the "yes" sum
            // and no shares are added to the other columns.
            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }
    }

    /**
     * Sums every sub-key amount under one state code, or gives zero when the state is absent. For
     * example, sub-keys holding 60 and 40 give 100.
     */
    private static BigDecimal getReduceAmount(Map<Object, Map<Object, BigDecimal>> swytflMap, String code) {
        return swytflMap.getOrDefault(code, new HashMap<>()).values()
                .stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 处理 逻辑表内数据
     *
     * @param tableRow           行枚举类
     * @param rowMap             行集合
     * @param tableMap           已计算的行，以行号为key
     * @param clearperiod        清算周期
     * @param amountFieldPrefixs 金额字段前缀
     */
    public static void calcInnerDataLevel(LandValueTaxTableEnum tableRow, Map<String, Object> rowMap,
                                          Map<Integer, Map<String, Object>> tableMap,
                                          int clearperiod,
                                          ArrayList<String> amountFieldPrefixs) {

        // Each derived row reads earlier rows from tableMap column by column, and any operand row
        // not yet stored counts as zero.
        switch (tableRow.getRowNo()) {


            // Row 1 sums rows 2 and 3. Row 3 is all zeros unless djdjmethod is "1".
            case 1: {
                //1=2+3
                accumulateByRowNo(null, rowMap, tableMap, clearperiod, amountFieldPrefixs, 2, 3);
                break;
            }
            // Sums rows 5, 8, 9, 12 and 13 and clamps any non-positive total to BigDecimal.ZERO.
            // For example, a sum of -50 or 0.0000 is stored as ZERO.
            case 4: {
                //4=5+8+9+12+13，小于0取0
                accumulateByRowNo((BigDecimal a) -> a.compareTo(BigDecimal.ZERO) > 0 ? a : BigDecimal.ZERO, rowMap, tableMap, clearperiod, amountFieldPrefixs, 5, 8, 9, 12, 13);
                break;
            }
            // Row 5 sums rows 6 and 7, where row 7 holds negated amounts or zeros.
            case 5: {
                accumulateByRowNo(null, rowMap, tableMap, clearperiod, amountFieldPrefixs, 6, 7);
                break;
            }

            // Row 9 sums rows 10 and 11.
            case 9: {
                accumulateByRowNo(null, rowMap, tableMap, clearperiod, amountFieldPrefixs, 10, 11);
                break;
            }
            // Row 14 subtracts row 4 from row 1 in each column.
            case 14: {

                //14=1-4
                binaryCalcByRowNo((BigDecimal a, BigDecimal b) -> a.subtract(b), rowMap, tableMap, clearperiod, amountFieldPrefixs, 1, 4);
                break;
            }
            // Divides row 14 by row 4 to 4 places, half-up, for example 500 / 1000 = 0.5000.
            // Because row 4's clamp stores BigDecimal.ZERO for any non-positive sum, the equals
            // test here catches that case and returns 0.
            case 15: {

                //15=14/4
                binaryCalcByRowNo((BigDecimal a, BigDecimal b) -> !b.equals(BigDecimal.ZERO) ? a.divide(b, 4, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO, rowMap, tableMap, clearperiod, amountFieldPrefixs, 14, 4);
                break;
            }
            // Maps each column's row-15 ratio to a rate. The band bounds are 0.5, 1 and 2, giving
            // 0.3, 0.4, 0.5 and 0.6, and the lowest band gives 0.0.
            case 16: {
                //根据15算税率
                oneBaseCalcByRowNo((BigDecimal a, String b) -> {
                    // The ptzz column keeps 0.0 up to a ratio of 0.2, while the other prefixes do
                    // so only up to 0. For example, a ratio of 0.15 gives 0.0 for ptzz but 0.3 for
                    // fptzz.
                    if ("ptzz".equals(b)) {
                        if (a.compareTo(new BigDecimal("0.2")) <= 0) {
                            return new BigDecimal("0.0");
                        } else if (a.compareTo(new BigDecimal("0.5")) <= 0) {
                            return new BigDecimal("0.3");
                        } else if (a.compareTo(new BigDecimal("1")) <= 0) {
                            return new BigDecimal("0.4");
                        } else if (a.compareTo(new BigDecimal("2")) <= 0) {
                            return new BigDecimal("0.5");
                        } else {
                            return new BigDecimal("0.6");
                        }
                    } else {
                        if (a.compareTo(new BigDecimal("0.0")) <= 0) {
                            return new BigDecimal("0.0");
                        } else if (a.compareTo(new BigDecimal("0.5")) <= 0) {
                            return new BigDecimal("0.3");
                        } else if (a.compareTo(new BigDecimal("1")) <= 0) {
                            return new BigDecimal("0.4");
                        } else if (a.compareTo(new BigDecimal("2")) <= 0) {
                            return new BigDecimal("0.5");
                        } else {
                            return new BigDecimal("0.6");
                        }
                    }
                }, rowMap, tableMap, clearperiod, amountFieldPrefixs, 15);
                break;
            }
            // Uses the same ratio bands as row 16, but gives 0 up to 0.5, then 0.05, 0.15 and 0.35
            // at bounds 1 and 2. It ignores the column prefix.
            case 17: {
                //根据15算扣除率
                oneBaseCalcByRowNo((BigDecimal a, String b) -> {

                    if (a.compareTo(new BigDecimal("0.5")) <= 0) {
                        return BigDecimal.ZERO;
                    } else if (a.compareTo(new BigDecimal("1")) <= 0) {
                        return new BigDecimal("0.05");
                    } else if (a.compareTo(new BigDecimal("2")) <= 0) {
                        return new BigDecimal("0.15");
                    } else {
                        return new BigDecimal("0.35");
                    }
                }, rowMap, tableMap, clearperiod, amountFieldPrefixs, 15);
                break;
            }
            // In each column, the result is zero when row 14 is not positive; otherwise it is
            // row14 × row16 − row17 × row4. For example, 500 × 0.4 − 0.05 × 1000 = 150. No
            // rounding is applied here.
            case 18: {
                //18=if(14<=0,0,14*16-17*4)
                for (int i = 1; i <= clearperiod; i++) {
                    for (String fieldPrefix : amountFieldPrefixs) {
                        String columnKey = fieldPrefix + i;

                        // Each operand defaults to zero when its row or column is missing.
                        BigDecimal addedValue = (BigDecimal) tableMap.getOrDefault(14, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal taxRate = (BigDecimal) tableMap.getOrDefault(16, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal quickDeductionRate = (BigDecimal) tableMap.getOrDefault(17, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal deductTotal = (BigDecimal) tableMap.getOrDefault(4, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal source = addedValue.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : addedValue.multiply(taxRate).subtract(quickDeductionRate.multiply(deductTotal));
                        rowMap.put(columnKey, source);
                    }
                }

                break;
            }
            // Row 20 subtracts row 19 (amounts already prepaid) from row 18 in each column.
            case 20: {
                //20=18-19
                binaryCalcByRowNo((BigDecimal a, BigDecimal b) -> a.subtract(b), rowMap, tableMap, clearperiod, amountFieldPrefixs, 18, 19);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces each column with function(row from's value in that column, column prefix). The
     * prefix lets row 16 choose its bands per column. With a null function, the row's own value,
     * or zero, is written back.
     */
    private static void oneBaseCalcByRowNo(BiFunction<BigDecimal, String, BigDecimal> function,
                                           Map<String, Object> rowMap,
                                           Map<Integer, Map<String, Object>> tableMap,
                                           int clearperiod,
                                           ArrayList<String> amountFieldPrefixs,
                                           int from) {
        for (int i = 1; i <= clearperiod; i++) {
            for (String fieldPrefix : amountFieldPrefixs) {
                String columnKey = fieldPrefix + i;
                // The current row's own value matters only when function is null. In the shown
                // calls a function is always passed.
                BigDecimal source = (BigDecimal) rowMap.getOrDefault(columnKey, BigDecimal.ZERO);
                Map<String, Object> formMap = tableMap.getOrDefault(from, new HashMap<>());
                BigDecimal fromV = (BigDecimal) formMap.getOrDefault(columnKey, BigDecimal.ZERO);
                if (function != null) {

                    source = function.apply(fromV, fieldPrefix);
                }

                rowMap.put(columnKey, source);
            }
        }
    }

    /**
     * For each column, applies function(value from row from, value from row to), with both
     * operands defaulting to zero. With a null function, the current value is kept.
     */
    private static void binaryCalcByRowNo(BiFunction<BigDecimal, BigDecimal, BigDecimal> function,
                                          Map<String, Object> rowMap,
                                          Map<Integer, Map<String, Object>> tableMap,
                                          int clearperiod,
                                          ArrayList<String> amountFieldPrefixs,
                                          int from,
                                          int to) {

        for (int i = 1; i <= clearperiod; i++) {
            for (String fieldPrefix : amountFieldPrefixs) {
                String columnKey = fieldPrefix + i;
                BigDecimal source = (BigDecimal) rowMap.getOrDefault(columnKey, BigDecimal.ZERO);
                Map<String, Object> formMap = tableMap.getOrDefault(from, new HashMap<>());
                Map<String, Object> toMap = tableMap.getOrDefault(to, new HashMap<>());
                BigDecimal fromV = (BigDecimal) formMap.getOrDefault(columnKey, BigDecimal.ZERO);
                BigDecimal toV = (BigDecimal) toMap.getOrDefault(columnKey, BigDecimal.ZERO);
                if (function != null) {

                    source = function.apply(fromV, toV);
                }

                rowMap.put(columnKey, source);
            }
        }
    }


    /**
     * Adds the listed rows' values to the current row's own value column by column, then applies
     * the optional function to the sum. For example, row 1 with row 2 = 800 and row 3 = 200 gets
     * 1000.
     */
    private static void accumulateByRowNo(Function<BigDecimal, BigDecimal> function,
                                          Map<String, Object> rowMap,
                                          Map<Integer, Map<String, Object>> tableMap,
                                          int clearperiod,
                                          ArrayList<String> amountFieldPrefixs,
                                          int... rows) {
        for (int i = 1; i <= clearperiod; i++) {
            for (String fieldPrefix : amountFieldPrefixs) {
                String columnKey = fieldPrefix + i;
                // Starts from the current row's value, which is zero for a fresh rowMap, so the
                // result is just the sum of the listed rows.
                BigDecimal source = (BigDecimal) rowMap.getOrDefault(columnKey, BigDecimal.ZERO);
                for (int row : rows) {
                    Map<String, Object> targetMap = tableMap.getOrDefault(row, new HashMap<>());
                    BigDecimal three = (BigDecimal) targetMap.getOrDefault(columnKey, BigDecimal.ZERO);
                    source = source.add(three);
                }
                if (function != null) {
                    source = function.apply(source);
                }

                rowMap.put(columnKey, source);
            }

        }
    }


    /**
     * 计算合计列
     */
    private static BigDecimal calcHjColumn(int rowNo, Map<String, Object> rowMap, int clearperiod, ArrayList<String> amountFieldPrefixs) {
        // Sums every prefix-and-period column of the row, with missing columns counting as zero.
        // Rows 15 to 17 return zero without summing.
        BigDecimal hj = BigDecimal.ZERO;
        //第15、16、17行不计算合计
        if (rowNo == 15 || rowNo == 16 || rowNo == 17) {
            return hj;
        } else {
            for (int i = 1; i <= clearperiod; i++) {
                for (String fieldPrefix : amountFieldPrefixs) {

                    BigDecimal amount = (BigDecimal) rowMap.getOrDefault(fieldPrefix + i, BigDecimal.ZERO);
                    hj = hj.add(amount);
                }
            }
            return hj;
        }
    }


    /**
     * 重新计算单据
     *
     * @param billid 单据主键
     * @return 保存结果，单据不存在时为null
     */
    public static OperationResult reCalc(Long billid) {
        // Returns null when the bill cannot be loaded; recalc treats that as missing data.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billid, ENTITY_KEY);
        if (dynamicObject != null) {
            Long orgid = (Long) dynamicObject.get("org.id");
            Long projectId = (Long) dynamicObject.get("houseproject.id");
            Long schemeId = (Long) dynamicObject.get("scheme.id");
            String version = dynamicObject.getString("version");
            String billStatus = dynamicObject.getString("billstatus");
            // Only bills with status "A" are recalculated. Other statuses get a fatal operation
            // result, and nothing is changed or saved.
            if (!"A".equals(billStatus)) {
                return OperationResultHelper.getFatalErrorOperateResult("reclac", Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。",
                        "LandValueTaxLiquCalcService_1", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
            }

            // The project's classification and the scheme's number of clearing periods are read
            // again from their sources, not taken from the bill.
            String swytfl = TaxProjectDataService.queryProjectSwqsytfl(projectId);
            int clearperiod = SchemaDataService.querySchemeClearperiod(schemeId);

            //查询手调数据
            DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, billid);
            // Stored manual adjustments are reloaded and passed in with removeManualAdj false, so
            // they are kept and applied again to row 12.
            List<AdjustRecordDto> adjustRecordDtos = adjustDetail.stream().map(a -> AdjustRecordDto.transformFromDynObj(a)).collect(Collectors.toList());
            //初步计算
            List<Map<String, Object>> resultListMap = callMeasureTable(orgid, projectId, schemeId, version,
                    clearperiod, swytfl, billid, false, adjustRecordDtos);
            //更新回实体
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            //清空
            entryentity.clear();
            //防止行号重复 以行号为key存储
            HashMap<String, Object> hjColumn = new HashMap<>();
            // Every key of each row map (rowno, item, each amount column and hj) is set as an
            // entry field of the same name on a new entry row.
            for (int i = 0; i < resultListMap.size(); i++) {
                Map<String, Object> map = resultListMap.get(i);
                // 新增行
                DynamicObject row = entryentity.addNew();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    row.set(entry.getKey(), entry.getValue());

                }
                hjColumn.put("" + map.get("rowno"), map.get("hj"));
            }
            //回写主表
            List<LandValueTaxTableEnum> listShowEnums = LandValueTaxTableEnum.getListShowEnums();
            // Header summary fields take the hj of their row. A row absent from the result, such
            // as a dropped row 3 or 7, gives zero.
            for (LandValueTaxTableEnum showEnum : listShowEnums) {
                dynamicObject.set(showEnum.getListShowKey(), hjColumn.getOrDefault(showEnum.getRowNo() + "", BigDecimal.ZERO));
            }
            // Saved through the standard save operation. Only a successful save fires the
            // bill-change notification, and the result is returned either way.
            OperationResult save = OperationServiceHelper.executeOperate("save", ENTITY_KEY, new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (save.isSuccess()) {
                DeskServiceMediator.fireBillChange(ENTITY_KEY, billid);
            }
            return save;
        }
        return null;
    }

    /**
     * Holds every external figure for one table build, so the row fillers only read maps. Fields
     * start as empty maps, zero or defaults, and build replaces most of them.
     */
    private static class NeedDataParams {
        Map<String, List<DynamicObject>> adjustDetailMap = new HashMap<>();

        /**
         * Cell key, such as "12ptzz1", → adjustment records; read by addAdjustAmount for row 12.
         */
        Map<String, List<AdjustRecordDto>> adjustDetailDtoMap = new HashMap<>();

        Boolean reshareofuncleart = false;

        /**
         * Allocation type for row 2's unclassified part: income, area, other or not. build
         * replaces this default with the scheme's setting.
         */
        String secondaryAllocationType = "income";

        Map<String, BigDecimal> secondaryAllocationRatioMap = new HashMap<>();
        /**
         * Set by build to 1 plus the project rate; the row-2 room-detail sums are divided by it.
         */
        BigDecimal zzssl = BigDecimal.ZERO;

        /**
         * Period code → state code → sub key → amount from the income draft's room detail.
         */
        Map<Object, Map<Object, Map<Object, BigDecimal>>> roomDetailGoodValueGroup = new HashMap<>();

        /**
         * The three income-adjust maps share this shape but use the states' qt codes at the second
         * level; row 2 adds them without division.
         */
        Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenueGroup = new HashMap<>();
        Map<Object, Map<Object, Map<Object, BigDecimal>>> stxsincomenotaxGroup = new HashMap<>();
        Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenue2Group = new HashMap<>();

        Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = new HashMap<>();

        /**
         * Period code → state code → area value, used only by the "area" allocation.
         */
        Map<Object, Map<Object, BigDecimal>> incomeRoomAreaGroup = new HashMap<>();


        /**
         * Selects whether row 3 ("1") or row 7 ("2") carries values. It is empty when no
         * other-adjustment draft exists.
         */
        String djdjmethod = "";

        /**
         * Period code → state column code → amount from the other-adjustment draft, shared by rows
         * 3 and 7.
         */
        Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = new HashMap<>();
        /**
         * Period code → state code → deduction item field → amount, read by calcSixRow for rows 6,
         * 8, 10, 11 and 13.
         */
        Map<Object, Map<Object, Map<String, BigDecimal>>> addDecutPeriodSplitTaxTypeGroup = new HashMap<>();

        /**
         * Period code → "<prefix>taxamount" → amount from the cost split's tax item, the base of
         * row 12.
         */
        Map<Object, Map<String, BigDecimal>> ftDgSjGroup = new HashMap<>();
        /**
         * State code → "pre_landtax_amount_<i>" → amount, the prepaid figures of row 19.
         */
        Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup = new HashMap<>();


        /**
         * Queries each source once per table build with the same org, project, scheme and version,
         * then packs the results into a new holder. removeManualAdj is not read here.
         */
        public static NeedDataParams build(Long orgid,
                                           Long projectId,
                                           Long schemeId,
                                           String version,
                                           String swytfl,
                                           Long billid,
                                           boolean removeManualAdj,
                                           List<AdjustRecordDto> adjustRecordDtos, int clearperiod) {
            NeedDataParams needDataParams = new NeedDataParams();


            // Groups by subbizid + bizfield so addAdjustAmount can find a cell directly.
            // adjustRecordDtos must be non-null, since it is streamed without a check.
            Map<String, List<AdjustRecordDto>> adjustDetailDtoMap = adjustRecordDtos.stream().collect(Collectors.groupingBy(a -> a.getSubbizid() + a.getBizfield()));


            // The scheme's setting becomes the allocation type read in calcTwoRow. A value
            // matching none of the four types leaves row 2's unclassified "yes" amount unshared.
            String secondaryAllocationType = SchemaDataService.getReshareofunclear(schemeId);

            Map<String, BigDecimal> splitRadioMap = SchemaDataService.getSplitRadioMap(schemeId);


            // The rate is added to one, so a rate of 0.05 gives a divisor of 1.05.
            BigDecimal zzssl = BigDecimal.ONE.add(TaxProjectDataService.queryProjectSyslzsl(projectId));


            //收入明细表
            Map<Object, Map<Object, Map<Object, BigDecimal>>> roomDetailGoodValueGroup = IncomeDraftService.getRoomDetailGoodValueGroup(orgid, projectId, schemeId, version);

            // The three adjust-draft maps follow the room-detail shape and are added to row 2 as
            // read.
            Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenueGroup = IncomeAdjustDraftService.getNotaxrevenueGroup(orgid, projectId, schemeId, version);
            Map<Object, Map<Object, Map<Object, BigDecimal>>> stxsincomenotaxGroup = IncomeAdjustDraftService.getStxsincomenotaxGroup(orgid, projectId, schemeId, version);
            Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenue2Group = IncomeAdjustDraftService.getNotaxrevenue2Group(orgid, projectId, schemeId, version);
            //收入调整含税货值
            Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap = new PreLandMeasureService().getIncomeDraftAdjustTaxGoodValueMap(orgid,
                    projectId,
                    schemeId,
                    version,
                    false);


            //面积占比
            Map<Object, Map<Object, BigDecimal>> roomDetailAreaGroup = IncomeDraftService.calcSplitRatioByArea(orgid, projectId, schemeId, version, clearperiod);


            //其他调整底稿
            DynamicObject qtDraft = QiTaAdjustDraftService.queryDraftByUniq(orgid, projectId, schemeId, version);
            // An empty string is used when no draft exists, which later removes both rows 3 and 7
            // unless the extension point keeps them.
            String djdjmethod = qtDraft != null ? qtDraft.getString("djdjmethod") : "";

            // This map serves both rows 3 and 7, which take their figures according to djdjmethod.
            Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = QiTaAdjustDraftService.getPeriodSplitTaxTypeTableGroup(orgid, projectId, schemeId, version);

            // Deduction items per period and state, used by the rows that go through calcSixRow.
            Map<Object, Map<Object, Map<String, BigDecimal>>> addDecutPeriodSplitTaxTypeGroup = QiTaAdjustDraftService.getAddDecutPeriodSplitTaxTypeGroup(orgid, projectId, schemeId, version);
            // The cost item number selects the tax item, which becomes row 12's base before manual
            // adjustments.
            Map<Object, Map<String, BigDecimal>> periodTaxTypeSplitTableGroup = CostSplitDraftService.getPeriodTaxTypeSplitTableGroup(orgid, projectId, schemeId, version, BaseCostItemEnum.SJ.getNumber());

            // Prepaid land tax per state and period index, written into row 19.
            Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup = PreLandMeasureService.getYjTzsCsTaxTypeGroup(orgid, projectId, schemeId, version);


            //=================打包===================
            needDataParams.setAdjustDetailDtoMap(adjustDetailDtoMap);
            needDataParams.setSecondaryAllocationType(secondaryAllocationType);
            needDataParams.setIncomeDraftAdjustTaxGoodValueMap(incomeDraftAdjustTaxGoodValueMap);
            needDataParams.setSecondaryAllocationRatioMap(splitRadioMap);
            needDataParams.setIncomeRoomAreaGroup(roomDetailAreaGroup);
            needDataParams.setZzssl(zzssl);
            needDataParams.setRoomDetailGoodValueGroup(roomDetailGoodValueGroup);
            needDataParams.setNotaxrevenueGroup(notaxrevenueGroup);
            needDataParams.setStxsincomenotaxGroup(stxsincomenotaxGroup);
            needDataParams.setNotaxrevenue2Group(notaxrevenue2Group);
            needDataParams.setDjdjmethod(djdjmethod);
            needDataParams.setQtSplitTaxTypeGroup(qtSplitTaxTypeGroup);
            needDataParams.setAddDecutPeriodSplitTaxTypeGroup(addDecutPeriodSplitTaxTypeGroup);
            needDataParams.setFtDgSjGroup(periodTaxTypeSplitTableGroup);
            needDataParams.setYjTzsCsTaxTypeGroup(yjTzsCsTaxTypeGroup);
            return needDataParams;
        }


        /**
         * Reads stored adjustment entities for bizid and groups them by subbizid + bizfield. When
         * removeManualAdjustData is true, the query still runs but an empty map is returned.
         */
        private static Map<String, List<DynamicObject>> queryAdjustDetailMap(Boolean removeManualAdjustData, Object bizid) {
            DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, bizid);
            //删除手工调整, 则重走计算 置空
            Map<String, List<DynamicObject>> adjustDetailMap = removeManualAdjustData ? new HashMap<>() : adjustDetail.stream().collect(Collectors.groupingBy(a -> a.getLong("subbizid") + a.getString("bizfield")));
            return adjustDetailMap;
        }

        public Map<String, BigDecimal> getIncomeDraftAdjustTaxGoodValueMap() {
            return incomeDraftAdjustTaxGoodValueMap;
        }

        public void setIncomeDraftAdjustTaxGoodValueMap(Map<String, BigDecimal> incomeDraftAdjustTaxGoodValueMap) {
            this.incomeDraftAdjustTaxGoodValueMap = incomeDraftAdjustTaxGoodValueMap;
        }

        public Map<String, List<AdjustRecordDto>> getAdjustDetailDtoMap() {
            return adjustDetailDtoMap;
        }

        public void setAdjustDetailDtoMap(Map<String, List<AdjustRecordDto>> adjustDetailDtoMap) {
            this.adjustDetailDtoMap = adjustDetailDtoMap;
        }

        public Map<Object, Map<Object, BigDecimal>> getIncomeRoomAreaGroup() {
            return incomeRoomAreaGroup;
        }

        public void setIncomeRoomAreaGroup(Map<Object, Map<Object, BigDecimal>> incomeRoomAreaGroup) {
            this.incomeRoomAreaGroup = incomeRoomAreaGroup;
        }

        public Map<String, List<DynamicObject>> getAdjustDetailMap() {
            return adjustDetailMap;
        }

        public void setAdjustDetailMap(Map<String, List<DynamicObject>> adjustDetailMap) {
            this.adjustDetailMap = adjustDetailMap;
        }

        public Boolean getReshareofuncleart() {
            return reshareofuncleart;
        }

        public void setReshareofuncleart(Boolean reshareofuncleart) {
            this.reshareofuncleart = reshareofuncleart;
        }

        public BigDecimal getZzssl() {
            return zzssl;
        }

        public void setZzssl(BigDecimal zzssl) {
            this.zzssl = zzssl;
        }

        public Map<Object, Map<Object, Map<Object, BigDecimal>>> getRoomDetailGoodValueGroup() {
            return roomDetailGoodValueGroup;
        }

        public void setRoomDetailGoodValueGroup(Map<Object, Map<Object, Map<Object, BigDecimal>>> roomDetailGoodValueGroup) {
            this.roomDetailGoodValueGroup = roomDetailGoodValueGroup;
        }

        public Map<Object, Map<Object, Map<Object, BigDecimal>>> getNotaxrevenueGroup() {
            return notaxrevenueGroup;
        }

        public void setNotaxrevenueGroup(Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenueGroup) {
            this.notaxrevenueGroup = notaxrevenueGroup;
        }

        public Map<Object, Map<Object, Map<Object, BigDecimal>>> getStxsincomenotaxGroup() {
            return stxsincomenotaxGroup;
        }

        public void setStxsincomenotaxGroup(Map<Object, Map<Object, Map<Object, BigDecimal>>> stxsincomenotaxGroup) {
            this.stxsincomenotaxGroup = stxsincomenotaxGroup;
        }

        public Map<Object, Map<Object, Map<Object, BigDecimal>>> getNotaxrevenue2Group() {
            return notaxrevenue2Group;
        }

        public void setNotaxrevenue2Group(Map<Object, Map<Object, Map<Object, BigDecimal>>> notaxrevenue2Group) {
            this.notaxrevenue2Group = notaxrevenue2Group;
        }

        public String getDjdjmethod() {
            return djdjmethod;
        }

        public void setDjdjmethod(String djdjmethod) {
            this.djdjmethod = djdjmethod;
        }

        public Map<Object, Map<String, BigDecimal>> getQtSplitTaxTypeGroup() {
            return qtSplitTaxTypeGroup;
        }

        public void setQtSplitTaxTypeGroup(Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup) {
            this.qtSplitTaxTypeGroup = qtSplitTaxTypeGroup;
        }

        public Map<Object, Map<Object, Map<String, BigDecimal>>> getAddDecutPeriodSplitTaxTypeGroup() {
            return addDecutPeriodSplitTaxTypeGroup;
        }

        public void setAddDecutPeriodSplitTaxTypeGroup(Map<Object, Map<Object, Map<String, BigDecimal>>> addDecutPeriodSplitTaxTypeGroup) {
            this.addDecutPeriodSplitTaxTypeGroup = addDecutPeriodSplitTaxTypeGroup;
        }

        public String getSecondaryAllocationType() {
            return secondaryAllocationType;
        }

        public void setSecondaryAllocationType(String secondaryAllocationType) {
            this.secondaryAllocationType = secondaryAllocationType;
        }

        public Map<String, BigDecimal> getSecondaryAllocationRatioMap() {
            return secondaryAllocationRatioMap;
        }

        public void setSecondaryAllocationRatioMap(Map<String, BigDecimal> secondaryAllocationRatioMap) {
            this.secondaryAllocationRatioMap = secondaryAllocationRatioMap;
        }

        public Map<Object, Map<String, BigDecimal>> getFtDgSjGroup() {
            return ftDgSjGroup;
        }

        public void setFtDgSjGroup(Map<Object, Map<String, BigDecimal>> ftDgSjGroup) {
            this.ftDgSjGroup = ftDgSjGroup;
        }

        public Map<Object, Map<String, BigDecimal>> getYjTzsCsTaxTypeGroup() {
            return yjTzsCsTaxTypeGroup;
        }

        public void setYjTzsCsTaxTypeGroup(Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup) {
            this.yjTzsCsTaxTypeGroup = yjTzsCsTaxTypeGroup;
        }
    }

    /**
     * Ties this desk service to the bill entity; recalc uses it for its existence check.
     */
    @Override
    public String getBillNumber() {
        return ENTITY_KEY;
    }

    /**
     * 信息同步字段映射
     */
    @Override
    public Map<String, String> getInfoSyncField() {
        // Maps the generic sync keys to this bill's own field names, for example project_field_key
        // to houseproject and modifydate_field_key to modifytime.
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

    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        // Loaded by the literal entity name, which has the same value as ENTITY_KEY.
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, "tcept_liquida_calc");
        // The clone then gets a fresh id, the new version, a new bill number and status "A", the
        // only status reCalc accepts.
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        long id = single.getLong("id");
        long newId = DBUtils.getLongId("t_tcept_liquida_calc");
        newObj.set("id", newId);
        newObj.set("version", newVersion);
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus", "A");
        // scheme is set to the object loaded for the scheme argument, so the copy can point to a
        // different scheme than the source bill.
        newObj.set("scheme", BusinessDataServiceHelper.loadSingle(scheme, "tcept_scheme"));
        // The source bill's manual adjustments are copied to records under newId before anything
        // is saved.
        ArrayList<DynamicObject> adjustRecords = ManualAdjustDetailService.copy(ADJUST_DETAIL_TABLE, id, newId);
        // Adjustment records and the new bill are saved in one required transaction. On any
        // exception the error is logged, the transaction is marked for rollback and the exception
        // is rethrown.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(adjustRecords.toArray(new DynamicObject[adjustRecords.size()]));
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
                // The result map is built from the first and only saved bill object.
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
        // Tells the desk that recalc below may be called for this bill type.
        return true;
    }

    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // Checks that the bill exists first, so a missing bill gets the "data not exist" result
        // with code -1 without a load.
        boolean exists = QueryServiceHelper.exists(getBillNumber(), billpk);
        if (exists) {
            // A status rejection from reCalc is still an operation result and is converted here,
            // not treated as missing data.
            OperationResult operationResult = reCalc(billpk);
            if (operationResult != null) {
                return AbstractDeskMeasureService.getResultMapFormOpRe(null, operationResult);
            }
        }
        // Reached when the bill does not exist or reCalc returned null.
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。",
                        "LandValueTaxLiquCalcService_0", "taxc-tcept", new Object[0])
                , null);
    }
}
