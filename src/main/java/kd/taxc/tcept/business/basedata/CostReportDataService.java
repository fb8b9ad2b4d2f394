/*
 * Reads cost reports (tdm_costrpt) and cost items (tdm_costitem) for a tax project.
 * queryAllPeriodData maps a scheme version to a cost version through SchemaDataService and loads
 * the one matching report with status C that is enabled. queryCostRepItemTreeByPeriod uses that
 * report to load the cost items of one period. getLastLevelCostItemIdsByUniq repeats the report
 * query to find the lowest cost items within the scheme's level limit.
 * queryCostItemsUpLevelNumbers gathers the segments of the items' dotted long numbers.
 */
package kd.taxc.tcept.business.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostReportDataService {

    private static final String TDM_COSTREPORT = "tdm_costrpt";
    private static final String TDM_COSTITEM = "tdm_costitem";
    private static final String TDM_COSTREPORT_TPL = "tdm_costtpl";


    /**
     * 根据 成本科目pk 查询所在的层级自编码
     *
     * @param costitemIds
     */
    public static Set<String> queryCostItemsUpLevelNumbers(Collection<Object> costitemIds) {
        // Each segment of every loaded item's longnumber goes into one set, so the item's own code
        // and its ancestors' codes all appear. For example, 01.02.003 adds 01, 02 and 003, and a
        // second item 01.05 adds only 05. The dot is escaped because String.split takes a regex,
        // and items with a null longnumber add nothing.
        DynamicObject[] load = BusinessDataServiceHelper.load(costitemIds.toArray(), MetadataServiceHelper.getDataEntityType(TDM_COSTITEM));
        HashSet<String> set = new HashSet<>();
        for (DynamicObject dynamicObject : load) {
            String longnumber = dynamicObject.getString("longnumber");
            if(longnumber != null){
                String[] split = longnumber.split("\\.");
                for (String s : split) {
                    set.add(s);
                }
            }
        }
        return set;
    }

    /**
     * 根据项目查询指定分期的成本树数据
     * @param orgid
     * @param projectid
     * @param schemeId
     * @param version
     * @return
     */
    public static List<DynamicObject> queryCostRepItemTreeByPeriod(Long orgid, Long projectid, Long schemeId, String version,int period){
        // Only entries of the given periodnum with a cost item set are collected. A missing report
        // gives an empty list.
        DynamicObject costReport  = queryAllPeriodData(orgid, projectid, schemeId, version);
        ArrayList<Object> ids = new ArrayList<>();
        if(costReport != null){
            DynamicObjectCollection entryentity = costReport.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                // periodnum is compared as an int. Entries of the period without a cost item are
                // skipped, and an item listed in several entries is added once per entry.
                if(dynamicObject.getInt("periodnum") == period){
                    if(dynamicObject.getDynamicObject("costitem") != null){
                        ids.add(dynamicObject.getDynamicObject("costitem").getLong("id"));
                    }
                }
            }
        }
        if(ids.size() > 0){
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("tdm_costitem"));
            return Arrays.stream(load).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }




    /**
     * Filters on createorg, taxproject, status C, enabled, and the cost version mapped from
     * schemeId and version. Only the id is queried, and then the full report with its entry
     * collection is loaded. No match returns null.
     */
    public static DynamicObject queryAllPeriodData(Long orgid, Long projectid, Long schemeId, String version) {
        QFilter taxorg = new QFilter("createorg", "=", orgid);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        QFilter project = new QFilter("taxproject","=",projectid);
        Long costVer = SchemaDataService.queryVersionEntryCostVer(schemeId,version);
        QFilter versionFilter = new QFilter("version", "=", costVer);
        DynamicObject queryOne = QueryServiceHelper.queryOne(TDM_COSTREPORT, "id", new QFilter[]{taxorg, project, enable, status,versionFilter});
        if(queryOne != null){
            return BusinessDataServiceHelper.loadSingle(queryOne.get("id"),MetadataServiceHelper.getDataEntityType(TDM_COSTREPORT));
        }
        return null;
    }

    /**
     *  获取最后一级成本科目ids
     * @param org 核算组织
     * @param houseproject 开发产品
     * @param version    版本
     * @return
     */
    public static Set<Object> getLastLevelCostItemIdsByUniq(Object org,
                                                            Object houseproject,
                                                            Long schemeId,
                                                            String version) {
        //成本中的成本版本
        Long costVer = SchemaDataService.queryVersionEntryCostVer(schemeId,version);
        QFilter orgFilter = new QFilter("createorg","=",org);
        QFilter projectFilter = new QFilter("taxproject","=",houseproject);
        QFilter versionFilter = new QFilter("version","=", costVer);
        // The query gives one row per report entry, so a cost item can appear many times;
        // collecting into a set removes the repeats.
        DynamicObjectCollection cbbb = QueryServiceHelper.query(TDM_COSTREPORT,"entryentity.costitem costitem", new QFilter[]{orgFilter,projectFilter,versionFilter,new QFilter("enable","=","1"),new QFilter("status","=","C")});

        Set<Object> costitem  = cbbb.stream().map(a -> a.get("costitem")).collect(Collectors.toSet());

        QFilter idFilter = new QFilter("id", "in", costitem);
        int maxCostLevel = SchemaDataService.querySchemeCostItemLevel(schemeId);
        // Items deeper than the scheme's maximum level are dropped, so the leaves found below are
        // leaves of this cut-down tree.
        QFilter levelFilter = new QFilter("level", "<=", maxCostLevel);
        cbbb = QueryServiceHelper.query("tdm_costitem", "id,parent", new QFilter[]{idFilter, levelFilter});

        // Keys are the parents of the remaining items, and the merge keeps the first value because
        // siblings share a parent. Removing every item that is another item's parent leaves only
        // the lowest ones. Example: A at level 1, B under A and C under B, with a maximum level of
        // 2. C is dropped by the level filter, and A is removed as B's parent, so only B's id is
        // returned.
        Map<Object, String> parentMap = cbbb.stream().collect(Collectors.toMap(a -> a.get("parent"), b -> "1",(m,n) -> m));
        Iterator<DynamicObject> iterator = cbbb.iterator();
        while (iterator.hasNext()){
            DynamicObject next = iterator.next();
            if(parentMap.containsKey(next.get("id"))){
                iterator.remove();
            }
        }
        return cbbb.stream().map((a) -> a.get("id")).collect(Collectors.toSet());
    }


}
