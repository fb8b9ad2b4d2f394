/*
 * Exercises the rule config service on records that setUp seeds after DataStore.reset: one
 * taxpayer org, one project with classification "1", and two sale states. The helper rule builds a
 * config with two mapping rows for sold, non-self-held rooms and three fetch rows. taxStates asks
 * which tax states a sold room with a given signing date and area gets. The tests cover finding
 * the fitting rule for a project, directly or through a share plan, the edges of the mapping
 * ranges, the fetch mapping, and which projects count as having a usable rule.
 */
package kd.taxc.tcept.business.baseconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcept.common.dto.RulesDto;
import kd.taxc.tcept.formplugin.baseconfig.BaseConfigSeed;

class RuleConfigServiceTest {

    private final RuleConfigService service = new RuleConfigService();
    private long org;
    private long project;
    private long sold;
    private long unsold;

    @BeforeEach
    void setUp() {
        // Reset before seeding, so every test starts from the same records.
        DataStore.reset();
        org = BaseConfigSeed.org("O1", true);
        // "1" is the project's classification, which queryProjectSwytflByPk later reads back.
        project = BaseConfigSeed.project("P1", org, "1");
        // sold is the only sale state the mapping rows accept; unsold appears in no row.
        sold = saleState("S1");
        unsold = saleState("S2");
    }

    @Test
    void roomGetsTaxStateFromPrivateOrSharedRuleAndFetchMapping() {
        long rule = rule(org, project, "private", "C", "1");
        assertEquals(rule, service.queryOneFitRuleByProject(org, project).getLong("id"));
        List<RulesDto> rules = service.loadRuleConfig(service.queryOneFitRuleByProject(org, project));
        // Area 100 lies in (0,144] and 2024-03-01 is within the first row's dates, so only
        // normal_house matches.
        assertEquals(Collections.singletonList("normal_house"), taxStates(rules, "2024-03-01", "100"));
        // Area 150 is above 144, and the second row has no signing dates, so it matches whatever
        // the date is.
        assertEquals(Collections.singletonList("un_normal_house"), taxStates(rules, "2024-03-01", "150"));
        Map<String, String> fetch = new HashMap<>();
        fetch.put("土地成本", "includingtax");
        fetch.put("房地产开发成本", "excludingtax");
        // The blank fetch row is dropped and the padded name is trimmed, so two entries remain.
        assertEquals(fetch, service.getFetchMapping(org, project));

        long sharedProject = BaseConfigSeed.project("P2", org, "1");
        long publicRule = rule(org, 0L, "public", "C", "1");
        // P2 has no rule of its own. The enabled share plan binds it to the public rule, which
        // then becomes its fit.
        sharePlan("1", sharedProject, publicRule);
        assertEquals(publicRule, service.queryOneFitRuleByProject(org, sharedProject).getLong("id"));
        // P3 has neither a rule nor a plan, so the fetch mapping is an empty map, not null.
        assertEquals(Collections.emptyMap(), service.getFetchMapping(org, BaseConfigSeed.project("P3", org, "1")));
    }

    @Test
    void rangesAreOpenAtMinClosedAtMaxAndNeedEveryValue() {
        List<RulesDto> rules = service.loadRuleConfig(BusinessDataServiceHelper.loadSingle(rule(org, project, "private", "C", "1"), "tcept_rule_config"));
        // 144 hits the first row's closed upper bound and equals the second row's open lower
        // bound, so only normal_house matches.
        assertEquals(Collections.singletonList("normal_house"), taxStates(rules, "2024-03-01", "144"));
        // The second row's maxarea is 0, and this case shows that 0 puts no upper limit on area.
        assertEquals(Collections.singletonList("un_normal_house"), taxStates(rules, "2024-03-01", "99999"));
        // Area 0 equals the first row's open lower bound and is below the second row's, so nothing
        // matches.
        assertEquals(Collections.emptyList(), taxStates(rules, "2024-03-01", "0"));
        // A 2025 signing date is outside the first row's dates, and 100 is not above 144, so no
        // row fits.
        assertEquals(Collections.emptyList(), taxStates(rules, "2025-01-01", "100"));
        assertEquals(Collections.singletonList("un_normal_house"), taxStates(rules, null, "150"));
        // With no signing date only the undated row can match, and 100 falls outside its area
        // range.
        assertEquals(Collections.emptyList(), taxStates(rules, null, "100"));
        Date day = DateUtils.stringToDate2("2024-03-01");
        BigDecimal one = BigDecimal.ONE;
        // unsold is in no row's sale states.
        assertEquals(Collections.emptyList(), service.getSaleStateByRuleConfig(unsold, "0", day, rules, one, one, one, null));
        // Self-hold state "1" differs from the rows' "0".
        assertEquals(Collections.emptyList(), service.getSaleStateByRuleConfig(sold, "1", day, rules, one, one, one, null));
        // Leaving the third amount null matches no row, while the last argument stays null in
        // every call, matching ones included.
        assertEquals(Collections.emptyList(), service.getSaleStateByRuleConfig(sold, "0", day, rules, one, one, null, null));
    }

    @Test
    void otherScreensFindPublicRulesBoundProjectsAndClassification() {
        long other = BaseConfigSeed.org("O2", true);
        long p2 = BaseConfigSeed.project("P2", org, "2");
        long p3 = BaseConfigSeed.project("P3", other, "0");
        long publicRule = rule(org, 0L, "public", "C", "1");
        rule(org, 0L, "public", "A", "1");
        rule(org, 0L, "public", "C", "0");
        long privateRule = rule(org, project, "private", "A", "1");
        long plan = sharePlan("1", p2, publicRule);
        // Of the three public rules only the first has status C and enable "1", so it alone is
        // returned.
        assertEquals(Collections.singletonList((Object) publicRule), service.queryAllSharePks(org));
        List<Long> all = Arrays.asList(project, p2, p3);
        // P3 belongs to the other org and has no rule at this point, so it is absent; P2 counts
        // through the plan.
        assertEquals(new HashSet<>(Arrays.asList(project, p2)), service.existUsableRuleByProject(all, null).keySet());
        // Passing the plan id leaves out what that plan binds: P2 drops out, while P1, which has
        // its own rule, stays.
        assertEquals(Collections.singleton(project), service.existUsableRuleByProject(all, plan).keySet());
        // Values are text that names the project; for P1 it is "Project P1".
        assertEquals("Project P1", service.existUsableRuleByProject(all, plan).get(project));
        assertEquals(new HashSet<>(Arrays.asList(project, p2)), service.existUsableRule(Collections.singleton(org), null).keySet());
        // The same sets as by project list, asked for by org instead.
        assertEquals(Collections.singleton(project), service.existUsableRule(Collections.singleton(org), plan).keySet());
        assertEquals("1", service.queryProjectSwytflByPk(privateRule));
        // A null rule id also gives "1".
        assertEquals("1", service.queryProjectSwytflByPk(null));
        // P3 was seeded with "0", and a rule under the other org still resolves to it.
        assertEquals("0", service.queryProjectSwytflByPk(rule(other, p3, "private", "C", "1")));
    }

    @Test
    void disabledSharePlanBindsNoProject() {
        long p2 = BaseConfigSeed.project("P2", org, "1");
        sharePlan("0", p2, rule(org, 0L, "public", "C", "1"));
        // With enable "0" the plan binds nothing, and the public rule alone gives the org no
        // usable project.
        assertTrue(service.existUsableRuleByProject(Collections.singletonList(p2), null).isEmpty());
        assertTrue(service.existUsableRule(Collections.singleton(org), null).isEmpty());
    }

    @Test
    void sharePlanOfAnotherOrgBindsNoProjectOfThisOrg() {
        long other = BaseConfigSeed.org("O2", true);
        long p3 = BaseConfigSeed.project("P3", other, "0");
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(sharePlan("1", p3, rule(other, 0L, "public", "C", "1")), "tcept_proj_sharplan");
        // sharePlan always files a plan under this test's org; moving its org row to O2 checks
        // that each org sees only its own plans.
        plan.getDynamicObjectCollection("orgentity").get(0).set("org", other);
        BaseConfigSeed.save(plan);
        assertTrue(service.existUsableRule(Collections.singleton(org), null).isEmpty());
        assertEquals(Collections.singleton(p3), service.existUsableRule(Collections.singleton(other), null).keySet());
    }

    private List<String> taxStates(List<RulesDto> rules, String signing, String area) {
        // Null stands for a room that has no signing date.
        Date date = signing == null ? null : DateUtils.stringToDate2(signing);
        // Always a sold room with self-hold state "0", and fixed second and third amounts of
        // 2000000 and 20000.
        return service.getSaleStateByRuleConfig(sold, "0", date, rules, new BigDecimal(area), new BigDecimal("2000000"), new BigDecimal("20000"), null);
    }

    /** A rule for sold rooms not self-held: area (0,144] ordinary housing, above 144 non-ordinary; signed 2024 for the first. */
    private long rule(long ruleOrg, long ruleProject, String ruletype, String status, String enable) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tcept_rule_config");
        rule.set("org", ruleOrg);
        rule.set("project", ruleProject);
        rule.set("ruletype", ruletype);
        rule.set("rulepurpose", "swyc");
        rule.set("status", status);
        rule.set("enable", enable);
        mapRow(rule, "normal_house", "144", "2024-01-01", "2024-12-31");
        mapRow(rule, "un_normal_house", "0", null, null);
        // mapRow sets every minimum to 0. Raising this row's minarea to 144 makes the two rows
        // meet at 144 without overlapping.
        rule.getDynamicObjectCollection("entryentitymap").get(1).set("minarea", new BigDecimal("144"));
        fetchRow(rule, "土地成本", "includingtax");
        // Name padded with spaces, to check trimming.
        fetchRow(rule, " 房地产开发成本 ", "excludingtax");
        // Blank name, to check that such rows are skipped.
        fetchRow(rule, "", "excludingtax");
        return BaseConfigSeed.save(rule);
    }

    private void mapRow(DynamicObject rule, String taxstate, String maxarea, String start, String end) {
        DynamicObject row = rule.getDynamicObjectCollection("entryentitymap").addNew();
        row.set("taxstate", taxstate);
        row.set("selfholdstate", "0");
        row.getDynamicObjectCollection("salestate").addNew().set("fbasedataid", sold);
        // Every minimum and the non-area maximums start at 0. Each row's maxarea is set just
        // below.
        for (String field : Arrays.asList("minarea", "minprice", "mintotalprice", "minplotratio", "maxprice", "maxtotalprice", "maxplotratio")) {
            row.set(field, BigDecimal.ZERO);
        }
        row.set("maxarea", new BigDecimal(maxarea));
        row.set("signingstart", start == null ? null : DateUtils.stringToDate2(start));
        row.set("signingend", end == null ? null : DateUtils.stringToDate2(end));
    }

    private static void fetchRow(DynamicObject rule, String name, String fetchtype) {
        DynamicObject row = rule.getDynamicObjectCollection("entryentityfetch").addNew();
        row.set("costitemname", name);
        row.set("fetchtype", fetchtype);
    }

    private long sharePlan(String enable, long planProject, long planRule) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("tcept_proj_sharplan");
        plan.set("status", "C");
        plan.set("enable", enable);
        // The plan is always filed under this test's own org.
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        plan.getDynamicObjectCollection("projectentity").addNew().set("project", planProject);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", planRule);
        return BaseConfigSeed.save(plan);
    }

    private static long saleState(String number) {
        DynamicObject state = BusinessDataServiceHelper.newDynamicObject("tdm_salestate");
        state.set("number", number);
        return BaseConfigSeed.save(state);
    }
}
