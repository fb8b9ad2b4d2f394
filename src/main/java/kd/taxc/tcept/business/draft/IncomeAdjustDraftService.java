/*
 * Reads the income adjustment draft bill for one organization, house project, scheme and version,
 * and sums its three entry tables: non-tax revenue per table grouped by clearance period, tax type
 * and tax flag, and area per period and house type. The static readers find the draft through
 * queryIncomeDraftByUniq and return an empty map when none exists. getAdjustAreaGroup feeds the
 * area ratios in IncomeDraftService. The interface methods name the bill, map its sync fields and
 * copy a draft into a new version.
 */
package kd.taxc.tcept.business.draft;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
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
 * 收入调整
 *
 */
public class IncomeAdjustDraftService implements AbstractDeskMeasureService {
    private static final Log LOGGER = LogFactory.getLog(IncomeAdjustDraftService.class);

    /**
     * Form key used by every query, load and copy in this class, and returned by getBillNumber.
     */
    public static final String TCEPT_INCO_ADJ_DRAFT = "tcept_inco_adj_draft";

    /**
     * Queries only the id with all four filters, then loads the full bill so its entry collections
     * can be read; returns null when no draft matches. The project is matched on the houseproject
     * field.
     */
    public static DynamicObject queryIncomeDraftByUniq(Long org, Long project, Long scheme, String version) {
        QFilter orgFilter = new QFilter("org", QCP.equals, org);
        QFilter schemeFilter = new QFilter("scheme", QCP.equals, scheme);
        QFilter projectFilter = new QFilter("houseproject", QCP.equals, project);
        QFilter versionFilter = new QFilter("version", QCP.equals, version);
        DynamicObject incomeDraft = QueryServiceHelper.queryOne(TCEPT_INCO_ADJ_DRAFT, "id", new QFilter[]{orgFilter, schemeFilter, projectFilter, versionFilter});
        if (incomeDraft != null) {
            return BusinessDataServiceHelper.loadSingle(incomeDraft.get("id"), TCEPT_INCO_ADJ_DRAFT);
        }
        return null;
    }


    /**
     * @param orgid     税务组织
     * @param projectId 项目id
     * @param schemeId  方案id
     * @param version   业务版本
     * @return 1：清算期期数-》2：税源源头分类-》3：（0 否  1是）是否免税-》Notaxrevenue
     */
    public static Map<Object, Map<Object, Map<Object, BigDecimal>>> getNotaxrevenueGroup(Long orgid, Long projectId, Long schemeId, String version) {
        // Reads the first entry table and sums notaxrevenue keyed by clearterm, then taxtype, then
        // whethertax, which the doc comment gives as 0 or 1.
        DynamicObject incomeAdjDraft = queryIncomeDraftByUniq(orgid, projectId, schemeId, version);
        if (incomeAdjDraft != null) {
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity");
            return CollectionTool.listGroupThriceSumReduceOneKey(entryentity, "clearterm", "taxtype", "whethertax", "notaxrevenue");
        }
        return new HashMap<>();
    }

    /**
     * Same three-level grouping over the second entry table, whose field names end in 1, summing
     * stxsincomenotax.
     */
    public static Map<Object, Map<Object, Map<Object, BigDecimal>>> getStxsincomenotaxGroup(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject incomeAdjDraft = queryIncomeDraftByUniq(orgid, projectId, schemeId, version);
        if (incomeAdjDraft != null) {
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity1");
            return CollectionTool.listGroupThriceSumReduceOneKey(entryentity, "clearterm1", "taxtype1", "whethertax1", "stxsincomenotax");
        }
        return new HashMap<>();
    }


    /**
     * Same three-level grouping over the third entry table, whose field names end in 2, summing
     * notaxrevenue2.
     */
    public static Map<Object, Map<Object, Map<Object, BigDecimal>>> getNotaxrevenue2Group(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject incomeAdjDraft = queryIncomeDraftByUniq(orgid, projectId, schemeId, version);
        if (incomeAdjDraft != null) {
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity2");
            return CollectionTool.listGroupThriceSumReduceOneKey(entryentity, "clearterm2", "taxtype2", "whethertax2", "notaxrevenue2");
        }
        return new HashMap<>();
    }

    /**
     * @param orgid      税务组织
     * @param projectId  项目id
     * @param schemeId   方案id
     * @param version    业务版本
     * @param clearperiod 清算期
     * @return 1：清算期期数-》2：普通是否住房类型-》面积（累加）
     */
    public static Map<Object, Map<Object, BigDecimal>> getAdjustAreaGroup(Long orgid, Long projectId, Long schemeId, String version, int clearperiod) {
        // Adds the area of all three entry tables per clearance period and house type. Entry sums
        // are looked up by each type's qt code, but the result is keyed by the type's code, so
        // callers read it with getCode. A period with entry area 100, entry1 area 20 and no entry2
        // rows gives 120 for that type. With no draft, or clearperiod below 1, the map is empty;
        // orderMap needs an entry for each order from 1 to clearperiod.
        DynamicObject incomeAdjDraft = queryIncomeDraftByUniq(orgid, projectId, schemeId, version);
        Map<Object, Map<Object, BigDecimal>> totalMap = new HashMap<>();
        if (incomeAdjDraft != null) {
            DynamicObjectCollection entryentity = incomeAdjDraft.getDynamicObjectCollection("entryentity");
            Map<Object, Map<Object, BigDecimal>> entryAreaGroup = CollectionTool.listGroupTwiceSumReduceOneKey(entryentity, "clearterm", "taxtype", "area");
            DynamicObjectCollection entryentity1 = incomeAdjDraft.getDynamicObjectCollection("entryentity1");
            Map<Object, Map<Object, BigDecimal>> entry1AreaGroup = CollectionTool.listGroupTwiceSumReduceOneKey(entryentity1, "clearterm1", "taxtype1", "area1");
            DynamicObjectCollection entryentity2 = incomeAdjDraft.getDynamicObjectCollection("entryentity2");
            Map<Object, Map<Object, BigDecimal>> entry2AreaGroup = CollectionTool.listGroupTwiceSumReduceOneKey(entryentity2, "clearterm2", "taxtype2", "area2");
            // Turns the 1-based loop index into the period enum, whose code is the grouping key
            // used by the entry tables.
            Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
            // Only these three house types reach the result; area under any other taxtype value is
            // left out.
            List<TaxStateEnum> taxStateEnums = Arrays.asList(TaxStateEnum.NORMAL_HOUSE, TaxStateEnum.UN_NORMAL_HOUSE, TaxStateEnum.UN_HOUSE);
            for (int i = 1; i <= clearperiod; i++) {
                String code = orderMap.get(i).getCode();
                Map<Object, BigDecimal> entryAreas = entryAreaGroup.getOrDefault(code, new HashMap<>());
                Map<Object, BigDecimal> entry1Areas = entry1AreaGroup.getOrDefault(code, new HashMap<>());
                Map<Object, BigDecimal> entry2Areas = entry2AreaGroup.getOrDefault(code, new HashMap<>());
                Map<Object, BigDecimal> map = new HashMap<>(16);
                // Each of the three types gets an entry for the period even when all three tables
                // give zero.
                for (TaxStateEnum taxStateEnum : taxStateEnums) {
                    BigDecimal entryArea = entryAreas.getOrDefault(taxStateEnum.getQtCode(), BigDecimal.ZERO);
                    BigDecimal entry1Area = entry1Areas.getOrDefault(taxStateEnum.getQtCode(), BigDecimal.ZERO);
                    BigDecimal entry2Area = entry2Areas.getOrDefault(taxStateEnum.getQtCode(), BigDecimal.ZERO);
                    BigDecimal add = entryArea.add(entry1Area).add(entry2Area);
                    map.put(taxStateEnum.getCode(), add);
                }
                totalMap.put(code, map);
            }
        }
        // Logs the whole result as JSON at info level on each call.
        LOGGER.info("calcArea:" + JsonUtil.toJson(totalMap));
        return totalMap;
    }


    /**
     * Same four-filter lookup as queryIncomeDraftByUniq, loading the bill by its long id; returns
     * null when nothing matches.
     */
    public static DynamicObject query(Long orgId, Long projectId, Long schemeId, String version) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter projectFilter = new QFilter("houseproject", QCP.equals, projectId);
        QFilter schemeFilter = new QFilter("scheme", QCP.equals, schemeId);
        QFilter versionFilter = new QFilter("version", QCP.equals, version);
        return Optional.ofNullable(QueryServiceHelper.queryOne(TCEPT_INCO_ADJ_DRAFT, "id", new QFilter[]{orgFilter, projectFilter, schemeFilter, versionFilter}))
                .map(s -> BusinessDataServiceHelper.loadSingle(s.getLong("id"), TCEPT_INCO_ADJ_DRAFT)).orElseGet(() -> null);
    }


    @Override
    public String getBillNumber() {
        return TCEPT_INCO_ADJ_DRAFT;
    }


    /**
     * Tells the shared draft logic which field of this bill holds each common attribute, for
     * example the project in houseproject and the modify date in modifytime.
     */
    @Override
    public Map<String, String> getInfoSyncField() {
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
     * Clones the stored draft, clears its id and stamps the new version, a bill number built from
     * the original's organization, status A and the scheme loaded from the given id. It then saves
     * the clone and passes the first save result to ServiceResultUtils.
     */
    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, TCEPT_INCO_ADJ_DRAFT);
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
