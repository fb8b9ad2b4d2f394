/*
 * Builds the rows of a cost adjustment draft bill and keeps its stored entries in step with them.
 * The clearing increase rows come from the matching income adjustment draft, the manual adjustment
 * rows come from the bill, and the cost total rows come from the cost report's period entries,
 * rolled up the cost item tree. callBillAll runs calcStxsTz and then calcCbHj. reCalc checks the
 * bill's status and its cost items, and doRecalc rewrites the entries from those results before
 * the bill is saved. Rows travel as lists of maps keyed by entry field names, and extension
 * plugins can add to or change the clearing rows.
 */
package kd.taxc.tcept.business.draft;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.CostReportDataService;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;
import kd.taxc.tcept.business.extpoint.ICostAdjustDraftExtService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.extpoint.ITaxPredicationExtService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * Only the instance methods serve the desk measure framework (bill number, sync field map, copy,
 * recalc); every other method is static and needs no instance.
 */
public class CostAdjustDraftService implements AbstractDeskMeasureService {

    /**
     * Plugin registration key that getCostAdjustDraftExtServices passes to PluginProxy to find
     * ICostAdjustDraftExtService extensions.
     */
    public static final String TCEPT_COST_ADJ_DRAFT_EXTPLUGIN = "TAXC_TCEPT_COST_ADJ_DRAFT_EXTPLUGIN";
    /** 底稿成本调整数据实体key */
    public static final String ENTITY_KEY = "tcept_cost_adj_draft";

    /**
     * 清算调增数据计算
     *
     * @param org     组织id
     * @param project 房地产项目id
     * @param scheme  清算方案id
     * @param version 数据版本
     * @return 清算调增数据
     */
    public static List<Map<String, Object>> calcStxsTz(Long org, Long project, Long scheme, String version) {
        List<Map<String, Object>> stxstz = new ArrayList<>();
        // Finds the income adjustment draft with the same org, project, scheme and version; when
        // none exists the list stays empty, but extensions still run at the end.
        DynamicObject incomeDraft = IncomeAdjustDraftService.queryIncomeDraftByUniq(org, project, scheme, version);
        if (incomeDraft != null) {
            DynamicObjectCollection stxsEntry = incomeDraft.getDynamicObjectCollection("entryentity1");
            for (DynamicObject dynamicObject : stxsEntry) {
                // Rows without a cost item type are dropped, so each built-in row carries a cost
                // item id for calcCbHj to group on.
                if (dynamicObject.get("costitemtype") == null) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("costadtype", "stxs");
                map.put("clearterm", dynamicObject.get("clearterm1"));
                // Stored as a Long id because calcCbHj looks the rows up by the cost tree node's
                // id, and a HashMap lookup only matches when both keys are equal objects of the
                // same type.
                map.put("costitem", dynamicObject.getLong("costitemtype.id"));
                map.put("sgtzzhsje", dynamicObject.get("stxscosttotal"));
                map.put("sgtzzbhsje", dynamicObject.get("stxscostnotax"));
                stxstz.add(map);
            }
        }
        // Each extension gets the same mutable list after the built-in rows are in it, so it can
        // add, remove or edit rows before they are returned.
        getCostAdjustDraftExtServices().forEach(ext -> ext.calcStxsTz(org, project, scheme, stxstz));
        return stxstz;
    }

    /**
     * A new proxy is created on every call, and setStxsEntryEntity and getStxsTzEntryData call
     * this once per row.
     */
    public static List<ICostAdjustDraftExtService> getCostAdjustDraftExtServices() {
        PluginProxy<ICostAdjustDraftExtService> pluginProxy = PluginProxy.create(ICostAdjustDraftExtService.class,
            TCEPT_COST_ADJ_DRAFT_EXTPLUGIN);
        return pluginProxy.getPlugins();

    }

    /**
     * 成本合计计算
     *
     * @param orgid     组织id
     * @param projectId 房地产项目id
     * @param schemeId  清算方案id
     * @param version   数据版本
     * @param stxsTz    清算调增数据
     * @param cbsgtz    成本手工调整
     * @return 成本合计
     */
    public static List<Map<String, Object>> calcCbHj(Long orgid, Long projectId, Long schemeId, String version, List<Map<String, Object>> stxsTz,
                                                     List<Map<String, Object>> cbsgtz) {
        List<Map<String, Object>> cbhj = new ArrayList<>();
        // Report data covering all periods; each cost item can appear in several entries, one per
        // period.
        DynamicObject costReport = CostReportDataService.queryAllPeriodData(orgid, projectId, schemeId, version);
        // Deepest cost item level the scheme shows; deeper tree nodes get no total row.
        int maxCostLevel = SchemaDataService.querySchemeCostItemLevel(schemeId);
        if (costReport != null) {
            // Groups report entries by cost item id so the amounts of all periods of one item can
            // be summed together.
            Map<Object, List<DynamicObject>> costReportsHz = new HashMap<>(32);
            DynamicObjectCollection entryentity = costReport.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                Object costitemId = object.get("costitem.id");
                List<DynamicObject> periodDataList = costReportsHz.getOrDefault(costitemId, new ArrayList<>());
                periodDataList.add(object);
                costReportsHz.put(costitemId, periodDataList);
            }

            // Groups clearing rows by "costitem" and manual rows by "costitem1";
            // Collectors.groupingBy throws NullPointerException if any row maps to a null key.
            Map<Object, List<Map<String, Object>>> stxsCostitem = stxsTz.stream()
                .collect(Collectors.groupingBy(item -> item.get("costitem")));
            Map<Object, List<Map<String, Object>>> cbsgtzCostitem = cbsgtz.stream()
                .collect(Collectors.groupingBy(item -> item.get("costitem1")));

            costReport.get("costreporttpl.id");

            // 获取树形成本科目
            List<DynamicObject> costItems = CostReportDataService.queryCostRepItemTreeByPeriod(orgid, projectId, schemeId, version, 1);
            for (DynamicObject cbbbitem : costItems) {
                // Nodes deeper than the scheme level are skipped, so their amounts reach a parent
                // only through the parent's own report entries.
                if (cbbbitem.getInt("level") > maxCostLevel) {
                    continue;
                }
                HashMap map = new HashMap<>();
                Object key = cbbbitem.get("id");
                List<DynamicObject> periodDataList = costReportsHz.getOrDefault(key, new ArrayList<>());
                // 累计取数期相关字段数据
                HashMap<String, BigDecimal> totalAmount = accumulatePeriodDataList(periodDataList);
                BigDecimal tzqhsje = totalAmount.get("tzqhsje");
                BigDecimal tzqbhsje = totalAmount.get("tzqbhsje");
                // The adjustment column adds the clearing rows and the manual rows for this item;
                // for example, clearing 30 and manual -10 give sgtzzhsje3 20, so tzhhsje is
                // tzqhsje + 20.
                BigDecimal sgtzzhsje3 = BigDecimal.ZERO;
                BigDecimal sgtzzbhsje4 = BigDecimal.ZERO;

                List<Map<String, Object>> stxslist = stxsCostitem.get(key);
                if (stxslist != null) {
                    for (Map<String, Object> objectMap : stxslist) {
                        // BigDecimal.add throws NullPointerException on a null amount, so each
                        // clearing and manual row needs both amount fields set.
                        sgtzzhsje3 = sgtzzhsje3.add((BigDecimal) objectMap.get("sgtzzhsje"));
                        sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal) objectMap.get("sgtzzbhsje"));
                    }
                }

                List<Map<String, Object>> cbsgtzList = cbsgtzCostitem.get(key);
                if (cbsgtzList != null) {
                    for (Map<String, Object> objectMap : cbsgtzList) {
                        sgtzzhsje3 = sgtzzhsje3.add((BigDecimal) objectMap.get("sgtzzhsje1"));
                        sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal) objectMap.get("sgtzzbhsje1"));
                    }
                }

                // Indents the name with one tab for each level below 1 so the tree shows in a flat
                // grid.
                map.put("costitemname", formatCostItemName(cbbbitem.getString("name"), cbbbitem.getInt("level")));
                map.put("costitem2", key);
                map.put("tzqhsje", tzqhsje);
                map.put("tzqbhsje", tzqbhsje);
                map.put("sgtzzhsje3", sgtzzhsje3);
                map.put("sgtzzbhsje4", sgtzzbhsje4);
                map.put("tzhhsje", sgtzzhsje3.add(tzqhsje));
                map.put("tzhbhsje", sgtzzbhsje4.add(tzqbhsje));
                // parentid and level are helper keys for the roll-up; calcHjRow removes them
                // before the rows are saved.
                map.put("parentid", cbbbitem.get("parent.id"));
                map.put("level", cbbbitem.getInt("level"));
                cbhj.add(map);
            }
        }

        // Rolls up from the deepest level to level 2, each pass writing child sums into parents
        // one level up. Bottom-up order makes level-2 rows already hold their level-3 sums before
        // they are added into level 1. With maxCostLevel 3 the passes are 3→2 and then 2→1. With
        // no report the list is empty and only a zero total row is added.
        for (int i = maxCostLevel; i > 1; i--) {
            accumulateCbhjByLevel(cbhj, i, i - 1);
        }
        // Must come after the roll-up, because the total row sums only level-1 rows and those get
        // their final values in the last pass.
        calcHjRow(cbhj);
        return cbhj;
    }

    /**
     * Level 3 gives the name with two leading tabs; level 1 or lower leaves it unchanged.
     */
    private static Object formatCostItemName(String name, int level) {
        if (level > 1) {
            for (int i = 0; i < level - 1; i++) {
                name = "\t" + name;
            }
        }
        return name;
    }

    /**
     * Adds the grand total row and strips the helper keys from every row. It must run once, after
     * accumulateCbhjByLevel: that method casts "level", and the cast of a removed key would throw.
     */
    private static void calcHjRow(List<Map<String, Object>> cbhj) {
        BigDecimal tzqhsje = BigDecimal.ZERO;
        BigDecimal tzqbhsje = BigDecimal.ZERO;
        BigDecimal sgtzzhsje3 = BigDecimal.ZERO;
        BigDecimal sgtzzbhsje4 = BigDecimal.ZERO;
        BigDecimal tzhhsje = BigDecimal.ZERO;
        BigDecimal tzhbhsje = BigDecimal.ZERO;
        for (Map<String, Object> map : cbhj) {
            // Only level-1 rows are summed, because their amounts already include all deeper
            // levels after the roll-up.
            if ((int) map.get("level") == 1) {
                tzqhsje = tzqhsje.add((BigDecimal) map.get("tzqhsje"));
                tzqbhsje = tzqbhsje.add((BigDecimal) map.get("tzqbhsje"));
                sgtzzhsje3 = sgtzzhsje3.add((BigDecimal) map.get("sgtzzhsje3"));
                sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal) map.get("sgtzzbhsje4"));
                tzhhsje = tzhhsje.add((BigDecimal) map.get("tzhhsje"));
                tzhbhsje = tzhbhsje.add((BigDecimal) map.get("tzhbhsje"));
            }
            // Leaves only the keys that setCbhjEntryEntity and getCbHjEntryData use.
            map.remove("parentid");
            map.remove("level");
        }

        HashMap hjRowMap = new HashMap();
        hjRowMap.put("costitemname", ResManager.loadKDString("合计", "CostAdjustDraftService_0", "taxc-tcept", new Object[0]));
        // costitem2 0L marks the total row; setCbhjEntryEntity looks for this value to copy the
        // totals onto the bill header.
        hjRowMap.put("costitem2", 0L);
        hjRowMap.put("tzqhsje", tzqhsje);
        hjRowMap.put("tzqbhsje", tzqbhsje);
        hjRowMap.put("sgtzzhsje3", sgtzzhsje3);
        hjRowMap.put("sgtzzbhsje4", sgtzzbhsje4);
        // The after-adjustment totals are rebuilt as adjustment plus before-adjustment sums, the
        // same rule the rows use.
        hjRowMap.put("tzhhsje", sgtzzhsje3.add(tzqhsje));
        hjRowMap.put("tzhbhsje", sgtzzbhsje4.add(tzqbhsje));

        cbhj.add(hjRowMap);

    }

    /**
     * Groups level-form rows by parentid, then replaces all six amounts of each level-to row that
     * has children with its children's sums. Rows with no children keep the amounts they already
     * had.
     */
    private static void accumulateCbhjByLevel(List<Map<String, Object>> cbhj, int form, int to) {
        Map<Object, List<Map<String, Object>>> parentidMap = cbhj.stream()
            .filter(item -> (int) item.get("level") == form)
            .collect(Collectors.groupingBy(item -> item.get("parentid")));

        for (Map<String, Object> objectMap : cbhj) {
            {
                if ((int) objectMap.get("level") != to) {
                    continue;
                }
                BigDecimal tzqhsje = BigDecimal.ZERO;
                BigDecimal tzqbhsje = BigDecimal.ZERO;
                BigDecimal sgtzzhsje3 = BigDecimal.ZERO;
                BigDecimal sgtzzbhsje4 = BigDecimal.ZERO;
                BigDecimal tzhhsje = BigDecimal.ZERO;
                BigDecimal tzhbhsje = BigDecimal.ZERO;
                Object key = objectMap.get("costitem2");
                // costitem2 and parentid both hold cost tree ids, so a parent row finds its
                // children by its own costitem2.
                List<Map<String, Object>> maps = parentidMap.get(key);
                if (maps != null) {
                    for (Map<String, Object> map : maps) {
                        tzqhsje = tzqhsje.add((BigDecimal) map.get("tzqhsje"));
                        tzqbhsje = tzqbhsje.add((BigDecimal) map.get("tzqbhsje"));
                        sgtzzhsje3 = sgtzzhsje3.add((BigDecimal) map.get("sgtzzhsje3"));
                        sgtzzbhsje4 = sgtzzbhsje4.add((BigDecimal) map.get("sgtzzbhsje4"));
                        tzhhsje = tzhhsje.add((BigDecimal) map.get("tzhhsje"));
                        tzhbhsje = tzhbhsje.add((BigDecimal) map.get("tzhbhsje"));
                    }

                    objectMap.put("tzqhsje", tzqhsje);
                    objectMap.put("tzqbhsje", tzqbhsje);
                    objectMap.put("sgtzzhsje3", sgtzzhsje3);
                    objectMap.put("sgtzzbhsje4", sgtzzbhsje4);
                    // After-adjustment values are rebuilt from the summed before and adjustment
                    // amounts rather than taken from the children's after values.
                    objectMap.put("tzhhsje", sgtzzhsje3.add(tzqhsje));
                    objectMap.put("tzhbhsje", sgtzzbhsje4.add(tzqbhsje));
                }
            }

        }

    }

    /**
     * Returns tax-included and tax-excluded totals of the period entries, or zeros for an empty
     * list.
     */
    private static HashMap<String, BigDecimal> accumulatePeriodDataList(List<DynamicObject> periodDataList) {
        BigDecimal tzqhsje = BigDecimal.ZERO;
        BigDecimal tzqbhsje = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : periodDataList) {
            tzqhsje = tzqhsje.add(dynamicObject.getBigDecimal("taxamount"));
            tzqbhsje = tzqbhsje.add(dynamicObject.getBigDecimal("amount"));
        }
        HashMap map = new HashMap();
        map.put("tzqhsje", tzqhsje);
        map.put("tzqbhsje", tzqbhsje);
        return map;
    }

    /**
     * 数据调用函数
     *
     * @param org              组织id
     * @param project          项目id
     * @param scheme           清算方案id
     * @param version          数据版本
     * @param cbsgtz           成本手工调整数据
     * @return 所有数据
     */
    public static Map<String, List> callBillAll(Long org, Long project, Long scheme, String version, List<Map<String, Object>> cbsgtz) {
        HashMap<String, List> map = new HashMap<>();
        // If org, project or scheme is null, nothing is queried: the manual rows are returned as
        // given, with empty clearing and total lists. version is not checked.
        if (org == null || project == null || scheme == null) {
            map.put("stxstz", new ArrayList<>(0));
            map.put("cbsgtz", cbsgtz);
            map.put("cbhj", new ArrayList<>(0));
        } else {
            // 清算调增数据计算
            List<Map<String, Object>> stxstz = calcStxsTz(org, project, scheme, version);
            // 成本合计计算
            List<Map<String, Object>> cbhj = calcCbHj(org, project, scheme, version, stxstz, cbsgtz);

            map.put("stxstz", stxstz);
            map.put("cbsgtz", cbsgtz);
            map.put("cbhj", cbhj);
        }
        return map;
    }

    /**
     * 获取底稿成本手工调整分录数据
     *
     * @param orgid     组织id
     * @param projectId 项目id
     * @param schemeId  清算方案id
     * @param version   数据版本
     * @return 底稿成本手工调整分录数据
     */
    public static List<Map<String, Object>> getCbsgTzEntryData(Long orgid, Long projectId, Long schemeId, String version) {
        // Reads the manual adjustment rows from entryentity1 of the stored draft, or returns an
        // empty list when no draft matches.
        DynamicObject dynamicObject = queryCostAdjustDraft(orgid, projectId, schemeId, version);
        if (dynamicObject != null) {
            DynamicObjectCollection cbsgEntity = dynamicObject.getDynamicObjectCollection("entryentity1");
            List<Map<String, Object>> cbsgtz = getCbsgTzEntryData(cbsgEntity);
            return cbsgtz;
        }
        return new ArrayList<>();
    }

    /**
     * 获取底稿成本手工调整分录数据
     *
     * @param cbsgEntity 成本手工调整分录数据
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getCbsgTzEntryData(DynamicObjectCollection cbsgEntity) {
        List<Map<String, Object>> cbsgtz = new ArrayList<>();
        for (DynamicObject dynamicObject : cbsgEntity) {
            Map<String, Object> map = new HashMap<>();
            map.put("costadtype1", dynamicObject.get("costadtype1"));
            // The cost item is stored as its Long id, which calcCbHj groups by as "costitem1".
            map.put("costitem1", dynamicObject.getLong("costitem1.id"));
            map.put("clearterm1", dynamicObject.get("clearterm1"));
            map.put("sgtzzhsje1", dynamicObject.get("sgtzzhsje1"));
            map.put("sgtzzbhsje1", dynamicObject.get("sgtzzbhsje1"));
            map.put("comments", dynamicObject.get("comments"));
            cbsgtz.add(map);
        }
        return cbsgtz;
    }

    /**
     * 获取底稿成本合计分录数据
     *
     * @param orgid     组织id
     * @param projectId 项目id
     * @param schemeId  清算方案id
     * @param version   数据版本
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getCbHjEntryData(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject dynamicObject = queryCostAdjustDraft(orgid, projectId, schemeId, version);
        if (dynamicObject != null) {
            DynamicObjectCollection cbhjEntity = dynamicObject.getDynamicObjectCollection("entryentity2");
            List<Map<String, Object>> cbhj = getCbHjEntryData(cbhjEntity);
            return cbhj;
        }
        return new ArrayList<>();
    }

    /**
     * 获取底稿成本合计分录数据
     *
     * @param cbhjEntity 底稿成本合计分录
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getCbHjEntryData(DynamicObjectCollection cbhjEntity) {
        List<Map<String, Object>> cbhj = new ArrayList<>();
        // Copies the total entry as stored, including the total row, which keeps costitem2 in
        // whatever form the entry holds it.
        for (DynamicObject dynamicObject : cbhjEntity) {
            Map<String, Object> map = new HashMap<>();
            map.put("costitemname", dynamicObject.get("costitemname"));
            map.put("costitem2", dynamicObject.get("costitem2"));
            map.put("tzqhsje", dynamicObject.get("tzqhsje"));
            map.put("tzqbhsje", dynamicObject.get("tzqbhsje"));
            map.put("sgtzzhsje3", dynamicObject.get("sgtzzhsje3"));
            map.put("sgtzzbhsje4", dynamicObject.get("sgtzzbhsje4"));
            map.put("tzhhsje", dynamicObject.get("tzhhsje"));
            map.put("tzhbhsje", dynamicObject.get("tzhbhsje"));
            cbhj.add(map);
        }
        return cbhj;
    }

    /**
     * 设置清算调增分录数据
     *
     * @param stxsEntry 底稿清算调增分录对象
     * @param stxstz    清算调增分录数据
     */
    public static void setStxsEntryEntity(DynamicObjectCollection stxsEntry, List<Map<String, Object>> stxstz) {
        // Clears the entry first so that it ends with exactly one row per map, in list order.
        stxsEntry.clear();
        for (int i = 0; i < stxstz.size(); i++) {
            Map<String, Object> map = stxstz.get(i);
            DynamicObject dynamicObject = stxsEntry.addNew();
            // Extensions fill their own fields first; the standard fields set afterwards overwrite
            // any same-named value an extension wrote.
            getCostAdjustDraftExtServices().forEach(ext -> ext.setStxsTzFieldDataToDynamic(dynamicObject, map));
            dynamicObject.set("costadtype", map.get("costadtype"));
            dynamicObject.set("clearterm", map.get("clearterm"));
            dynamicObject.set("costitem", map.get("costitem"));
            dynamicObject.set("sgtzzhsje", map.get("sgtzzhsje"));
            dynamicObject.set("sgtzzbhsje", map.get("sgtzzbhsje"));
        }
    }

    /**
     * 查询成本调整底稿
     *
     * @param orgid     组织id
     * @param projectId 项目id
     * @param schemeId  方案id
     * @param version   数据版本
     * @return 成本调整底稿
     */
    public static DynamicObject queryCostAdjustDraft(Long orgid, Long projectId, Long schemeId, String version) {
        // A draft is identified by org, project, scheme and version together.
        QFilter org = new QFilter("org", "=", orgid);
        QFilter project = new QFilter("houseproject", "=", projectId);
        QFilter scheme = new QFilter("scheme", "=", schemeId);
        QFilter versionQF = new QFilter("version", "=", version);
        // Only the id is queried; loadSingle then loads the full bill with its entries, or null is
        // returned when nothing matches.
        DynamicObject id = QueryServiceHelper.queryOne(ENTITY_KEY, "id",
            new QFilter[]{org, project, scheme, versionQF});
        if (id != null) {
            return BusinessDataServiceHelper.loadSingle(id.get("id"),
                MetadataServiceHelper.getDataEntityType(ENTITY_KEY));
        }
        return null;

    }

    /**
     * 获取底稿清算调增分录数据
     *
     * @param orgid     组织id
     * @param schemeId  方案id
     * @param version   数据版本
     * @param projectId 项目id
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getStxsTzEntryData(Long orgid, Long projectId, Long schemeId, String version) {

        DynamicObject dynamicObject = queryCostAdjustDraft(orgid, projectId, schemeId, version);
        if (dynamicObject != null) {
            // entryentity holds the clearing rows, entryentity1 the manual rows and entryentity2
            // the cost totals.
            DynamicObjectCollection stxsEntry = dynamicObject.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> stxsTzEntryData = getStxsTzEntryData(stxsEntry);
            return stxsTzEntryData;
        }
        return new ArrayList<>();
    }

    /**
     * 获取底稿清算调增分录数据
     *
     * @param stxsEntry stxsEntry
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getStxsTzEntryData(DynamicObjectCollection stxsEntry) {
        List<Map<String, Object>> cbsgtz = new ArrayList<>();
        for (DynamicObject dynamicObject : stxsEntry) {
            Map<String, Object> map = new HashMap<>();
            map.put("costadtype", dynamicObject.get("costadtype"));
            map.put("clearterm", dynamicObject.get("clearterm"));
            map.put("costitem", dynamicObject.getLong("costitem.id"));
            map.put("sgtzzhsje", dynamicObject.get("sgtzzhsje"));
            map.put("sgtzzbhsje", dynamicObject.get("sgtzzbhsje"));
            // Extensions add their own fields to each map after the standard ones are set, so they
            // can also replace those values.
            getCostAdjustDraftExtServices().forEach(ext -> ext.setStxsTzFieldDataToMap(dynamicObject, map));
            cbsgtz.add(map);
        }
        return cbsgtz;
    }

    /**
     * 设置底稿成本合计分录
     *
     * @param cbhjEntry 底稿成本合计分录
     * @param cbhj      底稿成本合计分录数据
     */
    public static void setCbhjEntryEntity(DynamicObjectCollection cbhjEntry, List<Map<String, Object>> cbhj) {
        // Clears the entry so it mirrors the calcCbHj output exactly, the total row included.
        cbhjEntry.clear();
        for (int i = 0; i < cbhj.size(); i++) {
            Map<String, Object> map = cbhj.get(i);
            DynamicObject dynamicObject = cbhjEntry.addNew();
            dynamicObject.set("costitemname", map.get("costitemname"));
            dynamicObject.set("costitem2", map.get("costitem2"));
            dynamicObject.set("tzqhsje", map.get("tzqhsje"));
            dynamicObject.set("tzqbhsje", map.get("tzqbhsje"));
            dynamicObject.set("sgtzzhsje3", map.get("sgtzzhsje3"));
            dynamicObject.set("sgtzzbhsje4", map.get("sgtzzbhsje4"));
            dynamicObject.set("tzhhsje", map.get("tzhhsje"));
            dynamicObject.set("tzhbhsje", map.get("tzhbhsje"));

            // For the total row, the before, adjustment and after tax-included totals are also
            // written onto the bill header that owns the entry.
            if (0L == (Long) map.get("costitem2")) {
                ((DynamicObject) cbhjEntry.getParent()).set("befortaxamount", map.get("tzqhsje"));
                ((DynamicObject) cbhjEntry.getParent()).set("adjamount", map.get("sgtzzhsje3"));
                ((DynamicObject) cbhjEntry.getParent()).set("aftertaxamount", map.get("tzhhsje"));
            }

        }
    }

    /**
     * 重算调用函数
     *
     * @param billid 主键id
     * @return OperationResult
     */
    public static OperationResult reCalc(Long billid) {
        // Returns null when no bill has this id; recalc then reports the bill as missing.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billid, ENTITY_KEY);
        if (dynamicObject != null) {
            long org = dynamicObject.getLong("org.id");
            long project = dynamicObject.getLong("houseproject.id");
            long scheme = dynamicObject.getLong("scheme.id");
            String version = dynamicObject.getString("version");
            String billStatus = dynamicObject.getString("billstatus");
            // Only bills with status "A" can be recalculated; any other status returns a fatal
            // result without changing the bill.
            if (!"A".equals(billStatus)) {
                return OperationResultHelper.getFatalErrorOperateResult("reclac",
                    Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。", "CostAdjustDraftService_3", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
            }
            DynamicObjectCollection entryentity2 = dynamicObject.getDynamicObjectCollection("entryentity2");
            // If the cost items stored in the total entry differ from the cost report's current
            // items, recalculation is refused, because the stored rows would no longer match the
            // tree.
            boolean changedCostItem = isChangedCostItem(org, project, scheme, version, "entryentity2", entryentity2);
            if (changedCostItem) {
                return OperationResultHelper.getFatalErrorOperateResult("reclac",
                    Collections.singletonList(ResManager.loadKDString("“成本报表”中的“成本项目”已变更，请重置底稿。", "CostAdjustDraftService_1", "taxc-tcept", new Object[0])), "", 1, new ArrayList<>());
            }
            // Recomputes in memory, then persists through the "save" operation so the operation's
            // own rules run.
            doRecalc(dynamicObject);
            OperationResult save = OperationServiceHelper.executeOperate("save", ENTITY_KEY,
                new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (save.isSuccess()) {
                // Listeners are told about the change only when the save succeeded.
                DeskServiceMediator.fireBillChange(ENTITY_KEY, billid);
            }
            return save;
        }
        return null;
    }

    /**
     * 重新计算
     *
     * @param dynamicObject dynamicObject
     */
    private static void doRecalc(DynamicObject dynamicObject) {
        Long orgid = (Long) dynamicObject.get("org.id");
        Long projectId = (Long) dynamicObject.get("houseproject.id");
        Long schemeId = (Long) dynamicObject.get("scheme.id");
        String version = dynamicObject.getString("version");
        // The manual rows come from the loaded bill itself, so the values currently held in the
        // bill drive the result.
        List<Map<String, Object>> cbsgtz = getCbsgTzEntryData(dynamicObject.getDynamicObjectCollection("entryentity1"));
        Map<String, List> resultListMap = callBillAll(orgid, projectId, schemeId, version, cbsgtz);
        // Both generated entries are rebuilt; the manual entry is left as it is.
        setStxsEntryEntity(dynamicObject.getDynamicObjectCollection("entryentity"), resultListMap.get("stxstz"));
        // 更新底稿成本合计分录值
        setCbhjEntryEntity(dynamicObject.getDynamicObjectCollection("entryentity2"), resultListMap.get("cbhj"));
    }

    public static String getSameClearOfCost(Long orgid, Long projectId, Long schemeId, String version) {
        DynamicObject draft = queryCostAdjustDraft(orgid, projectId, schemeId, version);
        if (draft != null) {
            // Returns the stored field, or null when no draft matches the key.
            String sameclearofcost = draft.getString("sameclearofcost");
            return sameclearofcost;
        }
        return null;
    }

    @Override
    public String getBillNumber() {
        return ENTITY_KEY;
    }

    @Override
    public Map<String, String> getInfoSyncField() {
        // Maps the framework's generic keys to this entity's field names.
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
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, ENTITY_KEY);
        // The clone gets its id cleared on the next line, so the save inserts a new bill instead
        // of updating the source.
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        newObj.set("id", null);
        newObj.set("version", newVersion);
        // The target scheme is loaded and set; org and project stay as cloned from the source.
        newObj.set("scheme", BusinessDataServiceHelper.loadSingle(scheme, "tcept_scheme"));

        // The new bill number is built from the clone and the source bill's org.
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong("org.id"));

        newObj.set("billno", billno);
        // The copy starts in status "A", which reCalc requires.
        newObj.set("billstatus", "A");
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
        return ServiceResultUtils.returnResultHandler(save[0]);
    }

    @Override
    public boolean isSupportRecalc() {
        return true;
    }

    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // A bill removed after the existence check makes reCalc return null, and that also falls
        // through to the "does not exist" result.
        boolean exists = QueryServiceHelper.exists(this.getBillNumber(), billpk);
        if (exists) {
            OperationResult save = reCalc(billpk);
            if (save != null) {
                return AbstractDeskMeasureService.getResultMapFormOpRe(null, save);
            }
        }
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。", "CostAdjustDraftService_2", "taxc-tcept", new Object[0]), null);
    }

    /**
     * 是否成本科目变更
     *
     * @param org          org
     * @param project      project
     * @param scheme       scheme
     * @param version      version
     * @param entityKey    entityKey
     * @param targetEntry  targetEntry
     * @return true/false
     */
    public static boolean isChangedCostItem(Long org, Long project, Long scheme, String version, String entityKey, DynamicObjectCollection targetEntry) {
        // When any common tax prediction extension is registered, the first one decides alone and
        // the default comparison is skipped.
        List<ITaxPredicationExtService> commonExtServices = TaxPredicationService.getInstance().getCommonExtServices();
        if (EmptyCheckUtils.isNotEmpty(commonExtServices)) {
            return commonExtServices.get(0).isChangedCostItem(org, project, scheme, version, ENTITY_KEY, entityKey, targetEntry);
        }
        // 底稿保存的成本科目
        Set<Long> dbSets = targetEntry.stream().map(entry -> entry.getDynamicObject("costitem2")).filter(item -> item != null).map(item -> item.getLong("id")).collect(Collectors.toSet());
        DynamicObject costReport = CostReportDataService.queryAllPeriodData(org, project, scheme, version);

        Set<Long> nowSets = new HashSet<>(4);
        if (costReport != null) {
            // Adding 1 and testing with < keeps nodes up to and including the scheme's level, the
            // same rows calcCbHj builds.
            int maxCheckCostLevel = SchemaDataService.querySchemeCostItemLevel(scheme) + 1;
            // 获取树形成本科目
            List<DynamicObject> costItems = CostReportDataService.queryCostRepItemTreeByPeriod(org, project, scheme, version, 1);
            nowSets = costItems.stream().filter(item -> item.getInt("level") < maxCheckCostLevel)
                    .map(item -> item.getLong("id")).collect(Collectors.toSet());
        }

        // Any difference in either direction counts as a change; for example, saved {1,2,3} and
        // current {1,2,4} give removed {3} and added {4}, so the result is true. With no cost
        // report the current set is empty, so any saved item counts as a change.
        Sets.SetView<Long> removedItems = Sets.difference(dbSets, nowSets);
        Sets.SetView<Long> addedItems = Sets.difference(nowSets, dbSets);
        return removedItems.size() > 0 || addedItems.size() > 0;
    }

}
