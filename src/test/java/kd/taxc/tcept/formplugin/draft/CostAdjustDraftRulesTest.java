/*
 * Checks the draft's refusals and its less common paths: the zero-sum rule for reclassification
 * rows, duplicate and clear-period checks on save, a batch save outside the form, and when recalc
 * is refused. It also checks a period-filtered cost tree and the header filled from desk
 * parameters. Each test starts from CostAdjustDraftSeed with an income draft of two deemed-sale
 * rows, so the fetched figures match FETCHED in the form test.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.taxc.tcept.formplugin.draft.CostAdjustDraftSeed.last;
import static kd.taxc.tcept.formplugin.draft.CostAdjustDraftSeed.totals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcept.business.basedata.CostReportDataService;

/** Rules and error paths of the cost adjustment draft. */
class CostAdjustDraftRulesTest {
    private CostAdjustDraftSeed s;

    @BeforeEach
    void setUp() {
        s = CostAdjustDraftSeed.seed();
        // Unlike the form test, there is no row without an item, but the totals come out the same.
        s.incomeDraft(new Object[][]{{"010101", "01", 20, 18}, {"0201", "02", 10, 9}});
    }

    @Test
    void saveIsRefusedWithItsMessage() {
        FormView view = FormView.open("tcept_cost_adj_draft");
        // Reclassification rows must sum to zero. Here the tax-inclusive column gives 100 − 60 =
        // 40, which is reported first.
        s.addManual(view, "cfl", "010101", 100, 90);
        s.addManual(view, "cfl", "010102", -60, -90);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("error: “重分类”中的“手工调整值-含税金额”合计值=40，请调整合计值为0。", last(view));
        // Tax-inclusive now sums to zero, but tax-exclusive is 90 − 80 = 10, so the second check
        // reports that.
        view.setValue("sgtzzhsje1", new BigDecimal(-100), 1);
        view.setValue("sgtzzbhsje1", new BigDecimal(-80), 1);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("error: “重分类”中的“手工调整值-不含税金额”合计为：10，请调整合计值为0。", last(view));
        view.setValue("sgtzzbhsje1", new BigDecimal(-90), 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        // A second save of the same draft is not treated as a duplicate of itself.
        assertTrue(view.invokeOperation("save").isSuccess());

        FormView second = FormView.open("tcept_cost_adj_draft");
        // A new draft for the same project and version is refused because one already exists.
        assertFalse(second.invokeOperation("save").isSuccess());
        assertEquals("error: 保存失败：“V1”在“Project”中已存在数据，请检查。", last(second));

        DynamicObject project = BusinessDataServiceHelper.loadSingle(s.project, "bastax_taxproject");
        // Cost periods "3" no longer match the scheme's clear period "02". The new draft still
        // defaults sameclearofcost to "1", so its save is cancelled and returns null.
        project.set("cbfq", "3");
        CostAdjustDraftSeed.save(project);
        FormView mismatch = FormView.open("tcept_cost_adj_draft");
        assertNull(mismatch.invokeOperation("save"));
        assertEquals("error: 本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。", last(mismatch));
    }

    @Test
    void eachDraftOfABatchIsChecked() {
        // Drafts built without a form have only a reclassification row with tax-inclusive 1 and 2,
        // so each fails the zero-sum rule.
        DynamicObject[] drafts = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            drafts[i] = BusinessDataServiceHelper.newDynamicObject("tcept_cost_adj_draft");
            DynamicObject row = drafts[i].getDynamicObjectCollection("entryentity1").addNew();
            row.set("costadtype1", "cfl");
            row.set("sgtzzhsje1", new BigDecimal(i + 1));
        }
        // One message per draft in array order, joined by a newline.
        assertEquals("“重分类”中的“手工调整值-含税金额”合计值=1，请调整合计值为0。\n“重分类”中的“手工调整值-含税金额”合计值=2，请调整合计值为0。",
                OperationServiceHelper.executeOperate("save", "tcept_cost_adj_draft", drafts, OperateOption.create()).getMessage());
    }

    @Test
    void refetchIsRefusedForASubmittedDraftOrChangedCostItems() {
        FormView view = FormView.open("tcept_cost_adj_draft");
        assertTrue(view.invokeOperation("save").isSuccess());
        // A report row for the new item 0202 changes the report's item set after the draft was
        // saved.
        s.item("0202", "公共配套设施费", "02");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(s.report, "tdm_costrpt");
        DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
        row.set("costitem", s.items.get("0202"));
        row.set("periodnum", 1);
        CostAdjustDraftSeed.save(report);
        // Recalc is cancelled and asks for a reset instead of re-fetching.
        assertNull(view.invokeOperation("recalc"));
        assertEquals("error: “成本报表”中的“成本项目”已变更，请重置底稿。", last(view));
        view.invokeOperation("reset");
        // Reset rebuilds from the current report: FETCHED's 8 rows plus one for 0202.
        assertEquals(9, totals(view).size());
        assertTrue(view.invokeOperation("submit").isSuccess());
        // After submit, recalc is refused even though the items now match.
        assertNull(view.invokeOperation("recalc"));
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", last(view));
    }

    @Test
    void costTreeOfALaterPeriodListsThatPeriodsItems() {
        // Only 010101 and 0201 have period 2 rows in the seeded report.
        List<DynamicObject> items = CostReportDataService.queryCostRepItemTreeByPeriod(s.org, s.project, s.scheme, CostAdjustDraftSeed.VERSION, 2);
        assertEquals(Arrays.asList("010101", "0201"), items.stream().map(i -> i.getString("number")).sorted().collect(Collectors.toList()));
    }

    @Test
    void deskParamsFillAndLockTheHeaderAndSwitchingMainOrgClearsIt() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcept_cost_adj_draft");
        Map<String, Object> params = new HashMap<>();
        // Ids go in as strings, as the desk passes them; fromDesk marks the opening as coming from
        // the desk.
        params.put("org", String.valueOf(s.org));
        params.put("project", String.valueOf(s.project));
        params.put("scheme", String.valueOf(s.scheme));
        params.put("version", CostAdjustDraftSeed.VERSION);
        params.put("fromDesk", Boolean.TRUE);
        p.setCustomParams(params);
        FormView view = FormView.open(p);
        assertEquals(CostAdjustDraftFormTest.FETCHED, totals(view));
        // The desk fixes the project, so houseproject is locked while sameclearofcost stays
        // editable.
        assertFalse(view.isEnable("houseproject"));
        assertTrue(view.isEnable("sameclearofcost"));
        ((DataModel) view.getModel()).putContextVariable("isChangingMainOrg", "true");
        view.invokeOperation("refresh");
        for (String field : new String[]{"houseproject", "scheme", "sameclearofcost", "version"}) {
            assertNull(view.getModel().getValue(field), field);
        }
    }
}
