/*
 * Loads tax-state rule configurations and answers lookups against them. loadRuleConfig turns each
 * row of a rule's entryentitymap into a RulesDto. Each RulesDto holds Guava ranges for area,
 * price, total price, plot ratio and signing date. getSaleStateByRuleConfig filters a list of
 * these against one unit's values to yield tax states. The other methods query tcept_rule_config
 * and tcept_proj_sharplan through QFilter arrays: listing share rule ids, checking for existing
 * rules, mapping cost items to fetch types, reporting which projects are bound to an enabled
 * private rule or share plan, and choosing the rule for an org and project, falling back from a
 * private rule to one reached through a share plan.
 */
package kd.taxc.tcept.business.baseconfig;

import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.common.dto.RulesDto;

public class RuleConfigService {

    public static final String AREA = "area";
    public static final String PRICE = "price";
    public static final String TOTALPRICE = "totalprice";
    public static final String PLOTRATIO = "plotratio";
    public static final String MINAREA = "minarea";
    public static final String MAXAREA = "maxarea";
    public static final String MINPRICE = "minprice";
    public static final String MAXPRICE = "maxprice";
    public static final String MINTOTALPRICE = "mintotalprice";
    public static final String MAXTOTALPRICE = "maxtotalprice";
    public static final String MINPLOTRATIO = "minplotratio";
    public static final String MAXPLOTRATIO = "maxplotratio";

    public static final String TAXSTATE = "taxstate";
    public static final String ENTRYENTITYMAP = "entryentitymap";
    /**
     * Upper bound that getRange puts in place of a row's zero maximum, so a zero maximum reads as
     * having no upper limit.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");
    public static final String SIGNING = "signing";
    private static final String TCEPT_RULE_CONFIG = "tcept_rule_config";
    private static final String TCEPT_PROJ_SHARPLAN = "tcept_proj_sharplan";

    /**
     * Builds one RulesDto per entryentitymap row, in row order. The salestate multi-select becomes
     * a list of its fbasedataid_id values, and selfholdstate is stored as kszc. A rule with no
     * rows gives an empty list.
     */
    public List<RulesDto> loadRuleConfig(DynamicObject rule) {
        DynamicObjectCollection entryentitymap = rule.getDynamicObjectCollection(ENTRYENTITYMAP);
        List<RulesDto> list = new ArrayList<>();
        for (DynamicObject object : entryentitymap) {
            Map<String, Range> map = new HashMap<>(16);
            map.put(AREA, getRange(object.getBigDecimal(MINAREA), object.getBigDecimal(MAXAREA)));
            map.put(PRICE, getRange(object.getBigDecimal(MINPRICE), object.getBigDecimal(MAXPRICE)));
            map.put(TOTALPRICE, getRange(object.getBigDecimal(MINTOTALPRICE), object.getBigDecimal(MAXTOTALPRICE)));
            map.put(PLOTRATIO, getRange(object.getBigDecimal(MINPLOTRATIO), object.getBigDecimal(MAXPLOTRATIO)));
            // Unlike the numeric ranges, where only a zero maximum widens the range, a missing
            // signing start or end leaves that side of the date range open.
            map.put(SIGNING, getRangeDate(object.getDate("signingstart"), object.getDate("signingend")));
            RulesDto rulesDto = new RulesDto();
            rulesDto.setTaxState(object.getString(TAXSTATE));
            rulesDto.setMap(map);
            rulesDto.setSalestateIds(object.getDynamicObjectCollection("salestate").stream()
                    .map(ss -> ss.getLong("fbasedataid_id"))
                    .collect(Collectors.toList()));
            rulesDto.setKszc(object.getString("selfholdstate"));
            list.add(rulesDto);
        }
        return list;
    }

    /**
     * Returns the tax state of every condition whose sale-state ids contain xsytId, whose kszc
     * equals the given one, and whose ranges accept the values. Several matches give several
     * entries in list order, and no match gives an empty list. Area, price and total price must
     * all be non-null to match. A null qyrq is replaced by 9999-12-31, which only passes signing
     * ranges with no end or an end on or after that date.
     */
    public List<String> getSaleStateByRuleConfig(Long xsytId, String kszc, Date qyrq, List<RulesDto> conditions, BigDecimal area, BigDecimal totalprice, BigDecimal price, BigDecimal plotratio) {
        Date signingDate = qyrq == null ? DateUtils.stringToDate2("9999-12-31") : qyrq;
        return conditions.stream()
                .filter(s -> s.getSalestateIds().contains(xsytId))
                .filter(s -> s.getKszc().equals(kszc))
                .filter(s -> {
                    Map<String, Range> map = s.getMap();
                    //面积有值时按条件区间判断，没有值时不匹配
                    boolean areaMatches = area != null ? map.get(AREA).test(area) : false;
                    //单价有值时按条件区间判断，没有值时不匹配
                    boolean priceMatches = price != null ? map.get(PRICE).test(price) : false;
                    //总价有值时按条件区间判断，没有值时不匹配
                    boolean totalPriceMatches = totalprice != null ? map.get(TOTALPRICE).test(totalprice) : false;
                    //签约时间没有值时按9999-12-31参与判断
                    boolean signingMatches = signingDate != null ? map.get(SIGNING).test(signingDate) : true;
                    // All four tests must pass. Because the numeric ranges are open at the bottom,
                    // a value equal to a row's minimum fails: area 0 against min 0, max 90 is
                    // rejected, while area 90 passes.
                    return areaMatches && priceMatches && totalPriceMatches && signingMatches;
                })
                .map(s -> s.getTaxState())
                .collect(Collectors.toList());
    }

    /**
     * Builds the interval (min, max], which excludes the minimum and includes the maximum. A zero
     * maximum means unlimited, so min 60, max 0 becomes (60, 9999999999999.9999999999] and accepts
     * 60.01 but not 60. Guava rejects a minimum above the maximum with IllegalArgumentException.
     */
    private Range<BigDecimal> getRange(BigDecimal min, BigDecimal max) {

        return Range.openClosed(min, BigDecimal.ZERO.compareTo(max) == 0 ? MAX_VALUE : max);
    }

    /**
     * Maps the four null combinations of start and end to Guava ranges. A missing end leaves that
     * side unbounded, two missing ends accept every date, and two present ends are both included.
     */
    private Range<Date> getRangeDate(Date min, Date max) {
        if (min == null && max != null)
            return Range.atMost(max);
        else if (min != null && max == null)
            return Range.atLeast(min);
        else if (min == null && max == null)
            return Range.all();
        else
            return Range.closed(min, max);
    }

    /**
     * With a pk, loads that rule configuration and returns what
     * TaxProjectDataService.queryProjectSwqsytfl gives for the rule's project id. A null pk
     * returns "1" without any query.
     */
    public String queryProjectSwytflByPk(Long pk) {
        if (pk != null) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(pk, TCEPT_RULE_CONFIG);
            long projectid = rule.getLong("project.id");
            return TaxProjectDataService.queryProjectSwqsytfl(projectid);
        }
        return "1";
    }

    /**
     * 查询本组织下，共享规则中所有已生效的主信息id
     *
     * @param orgid
     * @return
     */
    public List<Object> queryAllSharePks(Long orgid) {
        // Only enabled public rules of the org with status C count. The id values are returned as
        // the query yields them, without loading the rules.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", "public");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_RULE_CONFIG, "id", new QFilter[]{orgFilter, ruleTypeFilter, statusFilter, enableFilter});
        return query.stream().map(a -> a.get("id")).collect(Collectors.toList());
    }

    /**
     * 查询对应的组织、项目，是否已存在相应的规则
     *
     * @param orgid
     * @param projectId
     * @param ruleType
     * @return
     */
    public boolean isExists(Long orgid, Long projectId, String ruleType) {
        // Status and enable are not filtered here, so a rule of the same org, project and type
        // counts as existing whatever its status and whether or not it is enabled.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter projectFilter = new QFilter("project", "=", projectId);
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", ruleType);
        return QueryServiceHelper.exists(TCEPT_RULE_CONFIG, new QFilter[]{orgFilter, projectFilter, ruleTypeFilter});
    }

    /**
     * 查询适用项目的规则配置中成本科目抓取映射表
     * key: 成本科目 value: 抓取类型
     * @param orgid
     * @param projectId
     * @return
     */
    public Map<String,String> getFetchMapping(Long orgid,Long projectId){
        // Uses the rule chosen by queryOneFitRuleByProject. With no applicable rule, the result is
        // an empty map.
        DynamicObject object = queryOneFitRuleByProject(orgid, projectId);
        if(object != null){
            // Rows with an empty cost item name are skipped, and names are trimmed before use as
            // keys, so " A " and "A" share a key. Two rows with the same trimmed name make
            // Collectors.toMap throw IllegalStateException.
            Map<String, String> entryentityfetch = object.getDynamicObjectCollection("entryentityfetch").stream()
                    .filter(s -> StringUtil.isNotEmpty(s.getString("costitemname")))
                    .collect(Collectors.toMap(s -> s.getString("costitemname").trim(), s -> s.getString("fetchtype")));
            return entryentityfetch;
        }
        return new  HashMap<>(16);
    }

    /**
     * 查询 启用的 私有规则 或者 共享方案  对应项目是否已经绑定了
     * @param projectids
     * @param sharplanid
     * @return
     */
    public Map<Long,String> existUsableRuleByProject(List<Long> projectids,Long sharplanid) {
        // Maps project id to project name. The private-rule query has no status filter, so any
        // enabled private rule binds its project.
        Map<Long,String> hashMap = new HashMap<>();

        QFilter projectFilter = new QFilter("project", "in", projectids);
        QFilter ruleTypeFilter = new QFilter("ruletype", "in", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_RULE_CONFIG, "project.id projectid,project.name projectname", new QFilter[]{ruleTypeFilter,projectFilter,enableFilter});
        for (DynamicObject dynamicObject : query) {
            hashMap.put(dynamicObject.getLong("projectid"),dynamicObject.getString("projectname"));
        }

        // Share plans are matched on their project entries. When sharplanid is given, that plan's
        // own projects are left out of the result. A project found by both queries ends with the
        // share plan's name, because the later put overwrites.
        QFilter shareProFilter = new QFilter("projectentity.project", "in", projectids);
        if(sharplanid != null){
            shareProFilter.and("id","!=",sharplanid);
        }

        // The same enable filter is applied to tcept_proj_sharplan, and status is not checked here
        // either.
        DynamicObjectCollection queryShare = QueryServiceHelper.query(TCEPT_PROJ_SHARPLAN, "projectentity.project.id projectid,projectentity.project.name projectname", new QFilter[]{shareProFilter,enableFilter});
        for (DynamicObject dynamicObject : queryShare) {
            hashMap.put(dynamicObject.getLong("projectid"),dynamicObject.getString("projectname"));
        }
        return hashMap;
    }

    /**
     * 查询 启用的 私有规则 或者 共享方案  对应组织是否已经绑定了
     * @param orgIds
     * @return
     */
    public Map<Long,String> existUsableRule(Set<Long> orgIds,Long sharplanid) {
        // Collects projects of enabled private rules in the given orgs, then adds projects of
        // share plans of those orgs other than sharplanid that are not already among them.
        Map<Long,String> hashMap = new HashMap<>();
        QFilter ruleTypeFilter = new QFilter("ruletype", "in", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_RULE_CONFIG, "project.id projectid,project.name projectname", new QFilter[]{orgFilter,ruleTypeFilter,enableFilter});
        for (DynamicObject dynamicObject : query) {
            hashMap.put(dynamicObject.getLong("projectid"),dynamicObject.getString("projectname"));
        }

        // Leaving out projects already collected keeps their private-rule names from being
        // overwritten by the share-plan puts below.
        QFilter shareProFilter = new QFilter("projectentity.project", "not in", hashMap.keySet());
        if(sharplanid != null){
            shareProFilter.and("id","!=",sharplanid);
        }
        // Share plans are matched to orgIds through their org entries, whereas private rules were
        // matched through their own org field.
        DynamicObjectCollection queryShare = QueryServiceHelper.query(TCEPT_PROJ_SHARPLAN, "projectentity.project.id projectid,projectentity.project.name projectname", new QFilter[]{shareProFilter,enableFilter,new QFilter("orgentity.org", "in", orgIds)});
        for (DynamicObject dynamicObject : queryShare) {
            hashMap.put(dynamicObject.getLong("projectid"),dynamicObject.getString("projectname"));
        }
        return hashMap;
    }

    /**
     * 根据组织 和 项目id 查询出一条适用的私有规则，没有时从共享方案的规则中查找
     * @param orgId
     * @param projectid
     * @return
     */
    public DynamicObject queryOneFitRuleByProject(Long orgId,Long projectid){
        // First looks for a private rule of the org and project that has status C, is enabled and
        // has a rulepurpose containing swyc. queryOne yields a single row even when several rules
        // qualify.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter proFilter = new QFilter("project", "=", projectid);
        QFilter ruleFilter = new QFilter("ruletype","in","private");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter  = new QFilter("enable", "=", "1");
        //规则用途筛选
        QFilter rulepurposeFilter = new QFilter("rulepurpose", "like", "%swyc%");

        DynamicObject queryOne = QueryServiceHelper.queryOne(TCEPT_RULE_CONFIG, "id", new QFilter[]{orgFilter,ruleFilter,proFilter,statusFilter,enableFilter, rulepurposeFilter});
        Long resultPk ;
        if(queryOne != null){
             resultPk = queryOne.getLong("id");
        }else{
            // Fallback: share plans that list the org in their org entries and the project in
            // their project entries, with status C and enabled, supply the rule ids of their rule
            // entries. Rule type is not filtered here, so any referenced rule with status C,
            // enabled and the swyc purpose can qualify.
            QFilter shareOrgFilter = new QFilter("orgentity.org", "=", orgId);
            QFilter shareProFilter = new QFilter("projectentity.project", "=", projectid);
            DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_PROJ_SHARPLAN, "ruleentity.rule ruleid", new QFilter[]{shareOrgFilter, shareProFilter,statusFilter,enableFilter});
            List<Long> ruleid = query.stream().map(a -> a.getLong("ruleid")).collect(Collectors.toList());

            QFilter ids = new QFilter("id", "in", ruleid);
            DynamicObject queryRule = QueryServiceHelper.queryOne(TCEPT_RULE_CONFIG, "id", new QFilter[]{ids,statusFilter,enableFilter, rulepurposeFilter});
            resultPk = queryRule!=null ? Long.valueOf(queryRule.getLong("id")) : null;
        }
        // Only ids are queried above, and the full rule, including the entryentityfetch rows read
        // by getFetchMapping, is loaded here. No match on either path returns null.
        if(resultPk != null){
            return BusinessDataServiceHelper.loadSingle(resultPk,TCEPT_RULE_CONFIG);
        }
        return null;
    }

}
