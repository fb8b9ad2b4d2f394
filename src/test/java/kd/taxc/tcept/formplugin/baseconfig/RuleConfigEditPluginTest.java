/*
 * Tests the rule configuration form (tcept_rule_config) opened from its list: defaults for a new
 * rule, the mapping rebuilt when the project changes, value checks on ranges and dates, and
 * refusal of a second "private" rule. setUp resets the DataStore and stores one taxpayer org and
 * one project with swqsytfl "0". It then makes that org the request's org, which the form uses for
 * its default org and to filter projects. Every form is opened through openFromList, so the isNssb
 * list parameter reaches the rule.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class RuleConfigEditPluginTest {

    /**
     * Notification text the form shows when a project already has a "private" rule.
     */
    private static final String PRIVATE_RULE_EXISTS = "error: 当前房地产项目已经存在“自用规则”，不得重复新增。";

    private long org;
    private long project;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        org = BaseConfigSeed.org("O1", true);
        project = BaseConfigSeed.project("P1", org, "0");
        // New rules take this org as their default, and the project F7 lists only this org's
        // projects.
        RequestContext.get().setOrgId(org);
    }

    @Test
    void newRuleTakesDefaultsAndRebuildsMappingByProject() {
        FormView view = openFromList(true);
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        // A new rule starts with three fetch entries: land cost including tax, and development
        // cost and development expense excluding tax.
        assertEquals(Arrays.asList("土地成本/includingtax", "房地产开发成本/excludingtax", "房地产开发费用/excludingtax"),
                view.getModel().getEntryEntity("entryentityfetch").stream()
                        .map(r -> r.getString("costitemname") + "/" + r.getString("fetchtype")).collect(Collectors.toList()));
        // The list's isNssb flag makes rulepurpose "nssb"; without it the purpose is "swyc", as
        // the end of this test shows.
        assertEquals("nssb", view.getModel().getValue("rulepurpose"));
        assertFalse(view.isVisible("advconap"));
        BaseConfigSeed.project("P9", BaseConfigSeed.org("O9", true), "0");
        // P9 belongs to another org, so the F7 still offers only P1.
        assertEquals(Collections.singletonList(project), view.openF7("project").getListRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        view.selectF7("project", project);
        // A project with swqsytfl "0" maps to un_house, and the taxstate combo shows only the
        // states of that mapping.
        assertEquals(Arrays.asList("normal_house", "un_house", "un_calc_state"), SchemeEditPluginTest.column(view, "entryentitymap", "taxstate"));
        ComboEdit combo = view.getControl("taxstate");
        assertEquals(Arrays.asList("normal_house", "un_house", "un_calc_state"), combo.getComboItems().stream()
                .filter(i -> i.isItemVisible()).map(i -> i.getValue()).collect(Collectors.toList()));
        view.selectF7("project", BaseConfigSeed.project("P2", org, "2"));
        // Choosing a project with swqsytfl "2" rebuilds the mapping with un_normal_house in place
        // of un_house.
        assertEquals(Arrays.asList("normal_house", "un_normal_house", "un_calc_state"), SchemeEditPluginTest.column(view, "entryentitymap", "taxstate"));
        view.setValue("rulepurpose", "swyc");
        assertTrue(view.isVisible("advconap"));
        assertEquals("swyc", openFromList(false).getModel().getValue("rulepurpose"));
    }

    @Test
    void minAboveMaxAndStartAfterEndAreRolledBack() {
        FormView view = openFromList(false);
        view.selectF7("project", project);
        // The max is set first so that the first min (50) is accepted; setting min to 120 is then
        // rolled back to 50 with an error.
        view.setValue("maxarea", new BigDecimal("100"), 0);
        view.setValue("minarea", new BigDecimal("50"), 0);
        view.setValue("minarea", new BigDecimal("120"), 0);
        assertEquals(new BigDecimal("50"), view.getModel().getValue("minarea", 0));
        assertTrue(view.getNotifications().contains("error: 数值下限不能大于上限。"));
        // A max of zero is kept although the min is 50.
        view.setValue("maxarea", BigDecimal.ZERO, 0);
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("maxarea", 0));
        view.setValue("minprice", new BigDecimal("9"), 1);
        view.setValue("maxprice", new BigDecimal("8"), 1);
        // On row 1 the max of 8 is below the min of 9, so it reverts to its earlier value, zero.
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("maxprice", 1));
        view.setValue("signingstart", DateUtils.stringToDate2("2024-06-01"), 0);
        view.setValue("signingend", DateUtils.stringToDate2("2024-01-01"), 0);
        // An end date before the start date is cleared to null rather than restored.
        assertNull(view.getModel().getValue("signingend", 0));
        assertTrue(view.getNotifications().contains("error: 日期起的时间不能大于止的时间。"));
    }

    @Test
    void secondPrivateRuleOfOrgAndProjectIsRefused() {
        FormView first = newRule("private");
        assertTrue(first.invokeOperation("save").isSuccess());
        // Saving the same rule a second time succeeds, so the rule's own record does not count as
        // a duplicate.
        assertTrue(first.invokeOperation("save").isSuccess());
        FormView second = newRule("private");
        // A null result shows the save operation did not run at all.
        assertNull(second.invokeOperation("save"));
        assertTrue(second.getNotifications().contains(PRIVATE_RULE_EXISTS));
        second.setValue("ruletype", "public");
        // Switching to "public" lifts the limit, so several public rules can exist for one
        // project.
        assertTrue(second.invokeOperation("save").isSuccess());
    }

    private FormView newRule(String ruletype) {
        FormView view = openFromList(false);
        view.setValue("ruletype", ruletype);
        view.selectF7("project", project);
        return view;
    }

    /** Opens a new rule from the rule list, as the list's "new" does; the list carries isNssb. */
    private static FormView openFromList(boolean nssb) {
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("tcept_rule_config");
        listParameter.setBillFormId("tcept_rule_config");
        if (nssb) {
            listParameter.setCustomParam("isNssb", "true");
        }
        FormView list = FormView.open(listParameter);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcept_rule_config");
        // The rule form is opened from the list view, so it becomes that list's first child view
        // and sees the list's custom parameters.
        list.showForm(parameter);
        return list.getChildViews().get(0);
    }
}
