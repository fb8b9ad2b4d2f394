/*
 * Reads the income book bill for one organization, project, scheme and version and condenses its
 * room entries: goods value by clearance period, tax state and tax flag, room area by period and
 * tax state, and the sale state ids in use. calcSplitRatioByArea joins the room areas with
 * IncomeAdjustDraftService.getAdjustAreaGroup to give each period's share of normal housing,
 * non-normal housing and non-housing. The static readers find the id through loadSingleByUniq and
 * then load the full bill. The instance methods supply a default project and scheme, the bill key
 * and a version copy.
 */
package kd.taxc.tcept.business.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.bdtaxr.common.utils.json.JsonUtil;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;
import kd.taxc.tcept.common.utils.CollectionTool;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * 收入信息
 *
 */
public class IncomeDraftService implements AbstractDeskMeasureService {
    private static final Log LOGGER = LogFactory.getLog(IncomeDraftService.class);

    /**
     * Form key for the income book, used in every query, load and copy here and returned by
     * getBillNumber.
     */
    private static final String TCEPT_INCOME_BOOK = "tcept_income_book";

    /**
     * Picks a tax project of the organization with status C, enable 1 and group number 001,
     * returning its id, or null when none matches.
     */
    public Long getDefaultProject(Long orgId) {
        QFilter orgFilter = new QFilter("taxorg", QCP.equals, orgId);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter groupFilter = new QFilter("group.number", QCP.equals, "001");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return Optional.ofNullable(QueryServiceHelper.queryOne("bastax_taxproject", "id", new QFilter[]{orgFilter, statusFilter, groupFilter, enableFilter}))
                .map(s -> s.getLong("id")).orElseGet(() -> null);
    }

    /**
     * Queries enabled schemes in status C for the organization and project, newest createtime
     * first, and returns the first id, so the most recently created scheme wins; null when there
     * are none.
     */
    public Long getDefaultScheme(Long orgId, Long projectId) {
        QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        DynamicObjectCollection objects = QueryServiceHelper.query("tcept_scheme",
                "id", new QFilter[]{projectFilter, orgFilter, enableFilter, statusFilter}, "createtime desc");
        return CollectionUtils.isEmpty(objects) ? null : objects.get(0).getLong("id");
    }

    /**
     * Loads the matching income book and collects the distinct salestate ids of its room entries;
     * returns an empty set when no book matches.
     */
    public static Set<Object> queryIncomeBookSelltypeIds(Long org, Long project, Long scheme, String version) {
        DynamicObject dynamicObject = loadSingleByUniq(org, project, scheme, version);
        if (dynamicObject != null) {
            DynamicObject incomeBook = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCEPT_INCOME_BOOK);
            Set<Object> selltypeIds = incomeBook.getDynamicObjectCollection("entryentity").stream().map(a -> a.get("salestate.id")).collect(Collectors.toSet());
            return selltypeIds;
        }
        return new HashSet<>(0);
    }

    /**
     * Returns the query row holding only the id, not the full bill, or null; callers load the bill
     * themselves. The project is matched on the project field, unlike houseproject in the
     * adjustment draft.
     */
    private static DynamicObject loadSingleByUniq(Long org, Long project, Long scheme, String version) {
        QFilter orgFilter = new QFilter("org", QCP.equals, org);
        QFilter schemeFilter = new QFilter("scheme", QCP.equals, scheme);
        QFilter projectFilter = new QFilter("project", QCP.equals, project);
        QFilter versionFilter = new QFilter("version", QCP.equals, version);
        return QueryServiceHelper.queryOne(TCEPT_INCOME_BOOK, "id", new QFilter[]{orgFilter, schemeFilter, projectFilter, versionFilter});
    }


    /**
     * @param orgid     税务组织
     * @param projectId 项目id
     * @param schemeId  方案id
     * @param version   业务版本
     * @return 1：清算期期数-》2：住宅非住宅分类-》3：（0 否  1是）是否保理-》goodsvalue（累加）
     */
    public static Map<Object, Map<Object, Map<Object, BigDecimal>>> getRoomDetailGoodValueGroup(Long orgid, Long projectId, Long schemeId, String version) {
        // Sums goodsvalue of the room entries keyed by clearperiod, then taxstate, then
        // whethertax; returns an empty map when no book matches.
        DynamicObject dynamicObject = loadSingleByUniq(orgid, projectId, schemeId, version);
        if (dynamicObject != null) {
            DynamicObject incomeBook = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCEPT_INCOME_BOOK);
            DynamicObjectCollection entryentity = incomeBook.getDynamicObjectCollection("entryentity");
            return CollectionTool.listGroupThriceSumReduceOneKey(entryentity, "clearperiod", "taxstate", "whethertax", "goodsvalue");
        }
        return new HashMap<>();
    }

    /**
     * @param orgid     税务组织
     * @param projectId 项目id
     * @param schemeId  方案id
     * @param version   业务版本
     * @return 1：清算期期数-》2：普通是否住房类型-》面积（累加）
     */
    public static Map<Object, Map<Object, BigDecimal>> getRoomDetailAreaGroup(Long orgid, Long projectId, Long schemeId, String version) {
        // Groups room entries by clearperiod and then taxstate, adding one area per row:
        // actualarea when it is above zero, otherwise floorarea. A row with actualarea 0 and
        // floorarea 90 adds 90; one with actualarea 88 adds 88. Keys are the raw field values, so
        // only periods and states found in the entries appear.
        DynamicObject dynamicObject = loadSingleByUniq(orgid, projectId, schemeId, version);
        HashMap<Object, Map<Object, BigDecimal>> hashMap = new HashMap<>();
        if (dynamicObject != null) {
            DynamicObject incomeBook = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCEPT_INCOME_BOOK);

            DynamicObjectCollection entryentity = incomeBook.getDynamicObjectCollection("entryentity");
            Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(a -> a.get("clearperiod")));
            for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
                Object key = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                Map<Object, BigDecimal> secondGroup = value.stream().collect(
                        Collectors.groupingBy(
                                a -> a.get("taxstate"),
                                Collectors.mapping(b -> BigDecimal.ZERO.compareTo(b.getBigDecimal("actualarea")) < 0 ? b.getBigDecimal("actualarea") : b.getBigDecimal("floorarea"),
                                        Collectors.reducing(BigDecimal.ZERO, BigDecimal::add)
                                )
                        )
                );
                hashMap.put(key, secondGroup);
            }
        }
        LOGGER.info("calcArea:" + JsonUtil.toJson(hashMap));
        return hashMap;

    }

    /**
     * 按面积计算各清算期普通住宅、非普通住宅、其他类型房产的占比，面积包含收入调整中的面积。
     */
    public static Map<Object, Map<Object, BigDecimal>> calcSplitRatioByArea(Long orgid, Long projectId, Long schemeId, String version, int clearperiod) {
        // For each period code from 1 to clearperiod, adds room area and adjustment area per house
        // type, then divides each type's sum by the total of all six at 10 decimals, HALF_UP.
        // Example: normal 50 plus 10, non-normal 30 and non-housing 10 give a total of 100 and
        // ratios 0.6, 0.3 and 0.1. Rounding can leave a sum just below 1: three equal areas give
        // 0.3333333333 each.
        Map<Object, Map<Object, BigDecimal>> result = new HashMap<>(16);
        Map<Object, Map<Object, BigDecimal>> incomeRoomAreaGroup = getRoomDetailAreaGroup(orgid, projectId, schemeId, version);
        Map<Object, Map<Object, BigDecimal>> adjincomeRoomAreaGroup = IncomeAdjustDraftService.getAdjustAreaGroup(orgid, projectId, schemeId, version, clearperiod);
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
        for (int i = 1; i <= clearperiod; i++) {
            String code = orderMap.get(i).getCode();
            BigDecimal areaNormal = incomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).
                    getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal areaUNormal = incomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).
                    getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal areaUnhouse = incomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).
                    getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal adjAreaNormal = adjincomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).
                    getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal adjAreaUNormal = adjincomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).
                    getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal adjAreaUnhouse = adjincomeRoomAreaGroup.getOrDefault(code, new HashMap<>()).
                    getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), BigDecimal.ZERO);
            BigDecimal total = areaNormal.add(areaUNormal).add(areaUnhouse).add(adjAreaNormal).add(adjAreaUNormal).add(adjAreaUnhouse);
            BigDecimal ptzzRatio = BigDecimal.ZERO;
            BigDecimal fptzzRatio = BigDecimal.ZERO;
            BigDecimal qtlxfcRatio = BigDecimal.ZERO;
            // Guards the division, so a period with no area keeps all three ratios at zero instead
            // of throwing ArithmeticException.
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                ptzzRatio = areaNormal.add(adjAreaNormal).divide(total, 10, RoundingMode.HALF_UP);
                fptzzRatio = areaUNormal.add(adjAreaUNormal).divide(total, 10, RoundingMode.HALF_UP);
                qtlxfcRatio = areaUnhouse.add(adjAreaUnhouse).divide(total, 10, RoundingMode.HALF_UP);
            }
            // Every period in range gets all three type keys, even when its ratios are zero.
            Map<Object, BigDecimal> radioMap = new HashMap<>();
            radioMap.put(TaxStateEnum.NORMAL_HOUSE.getCode(), ptzzRatio);
            radioMap.put(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), fptzzRatio);
            radioMap.put(TaxStateEnum.UN_HOUSE.getCode(), qtlxfcRatio);
            result.put(code, radioMap);
        }
        LOGGER.info("calcArea:" + JsonUtil.toJson(result));
        return result;
    }


    /**
     * Same four-filter lookup as loadSingleByUniq, but loads and returns the full bill, or null
     * when nothing matches.
     */
    public DynamicObject query(Long orgId, Long projectId, Long schemeId, String version) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
        QFilter schemeFilter = new QFilter("scheme", QCP.equals, schemeId);
        QFilter versionFilter = new QFilter("version", QCP.equals, version);
        return Optional.ofNullable(QueryServiceHelper.queryOne(TCEPT_INCOME_BOOK, "id", new QFilter[]{orgFilter, projectFilter, schemeFilter, versionFilter}))
                .map(s -> BusinessDataServiceHelper.loadSingle(s.getLong("id"), TCEPT_INCOME_BOOK)).orElseGet(() -> null);
    }

    @Override
    public String getBillNumber() {
        return TCEPT_INCOME_BOOK;
    }

    /**
     * Clones the stored income book, clears its id and stamps the new version, a bill number built
     * from the original's organization, status A and the scheme loaded from the given id. It then
     * saves the clone and passes the first save result to ServiceResultUtils.
     */
    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_INCOME_BOOK);
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        newObj.set("id", null);
        newObj.set("version", newVersion);
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus", "A");
        newObj.set("scheme", BusinessDataServiceHelper.loadSingle(scheme, "tcept_scheme"));
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        return ServiceResultUtils.returnResultHandler(save[0]);
    }
}
