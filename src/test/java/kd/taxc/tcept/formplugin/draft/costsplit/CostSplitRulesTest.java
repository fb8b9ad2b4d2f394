/*
 * Checks the refusals and stored results behind the cost split wizard. It covers step 1 and step 2
 * validation on "next", how clearing the org reaches the step views, the save's balance and
 * uniqueness checks, the desk-side recalc of a saved draft with or without its manual adjustments,
 * and the read-only state of a submitted draft. Each test starts from a fresh CostSplitSeed.
 * Refusals are observed through the page's notification list and through the "focus_step" cache
 * value, which stays unchanged.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;

/** The checks the wizard's steps and saves rest on. */
class CostSplitRulesTest {
    private CostSplitSeed seed;

    @BeforeEach
    void setUp() {
        seed = new CostSplitSeed();
    }

    @Test
    void nextIsRefusedWhileACostItemHasNoMethodOrATermIsEmpty() {
        // Step 1 covers A1 and A2 by M1 but gives B no row, so "next" is refused with a tip and
        // the focus stays on step 1.
        FormView page = seed.openNew();
        IFormView step1 = CostSplitSeed.step(page, 1);
        step1.invokeOperation("newentry");
        CostSplitSeed.setItems(step1, "costitem", 0, seed.a1, seed.a2);
        step1.getModel().setValue("costsplitmethod", seed.m1, 0);
        page.clickToolbarItem("next");
        assertTrue(page.getNotifications().contains("tip: 成本项目中存在未分配成本分摊方法的成本项目，请分配完毕再进行下一步。"));
        assertEquals("1", page.getPageCache().get("focus_step"));

        // Adding B with M2 covers every leaf, so the next "next" opens step 2.
        step1.invokeOperation("newentry");
        CostSplitSeed.setItems(step1, "costitem", 1, seed.b);
        step1.getModel().setValue("costsplitmethod", seed.m2, 1);
        page.clickToolbarItem("next");
        IFormView step2 = CostSplitSeed.step(page, 2);
        step2.invokeOperation("newentry");
        // This step-2 row has items and a method but no clearing term, so "next" is refused with
        // the emptiness error.
        CostSplitSeed.setItems(step2, "costitem1", 0, seed.a1, seed.a2, seed.b);
        step2.getModel().setValue("costsplitmethod1", seed.m1, 0);
        page.clickToolbarItem("next");
        assertTrue(page.getNotifications().contains("error: 成本项目、成本分摊方法、清算分期不能为空，请填写完再进行下一步。"));
        assertEquals("2", page.getPageCache().get("focus_step"));

        // Once term "01" is filled, the emptiness check passes but a coverage tip still refuses.
        // Only the tip's prefix and suffix are matched because the cost item text between them
        // varies.
        step2.getModel().setValue("clearterm1", "01", 0);
        page.clickToolbarItem("next");
        assertTrue(page.getNotifications().stream().anyMatch(n -> n.startsWith("tip: “成本项目：") && n.endsWith("”未分配“成本分摊方法”，请分配完毕再进行下一步。")));
        assertEquals("2", page.getPageCache().get("focus_step"));
    }

    @Test
    void clearingTheOrgDoesNotOpenStep1WithoutIds() {
        FormView page = seed.openNew();
        // Setting org to null must not give any child step an org param of "0". The loop checks
        // every child view the page holds.
        page.setValue("org", null);
        for (FormView child : page.getChildViews()) {
            assertFalse("0".equals(child.getFormShowParameter().getCustomParam("org")), "step opened with org 0");
        }
    }

    /** A save whose total differs from the cost adjustment draft, or a second draft of the key, is refused; else the draft is stored. */
    @Test
    void saveIsRefusedForAnotherTotalOrASecondDraftOfTheKey() {
        FormView page = seed.walkToStep3();
        // A single +10 on A1 makes the step-3 total 2650 against the adjustment draft's 2640. The
        // save is refused with a difference of 10.0000 and nothing is stored.
        CostSplitSeed.adjust(page, seed.a1, "taxamount1", "10");
        page.clickToolbarItem("save");
        assertTrue(page.getNotifications().contains("error: 成本分摊表的“合计-含税金额”与“成本调整底稿-成本合计”的含税金额差额为：10.0000，请调整差额至0后再保存。"));
        assertFalse(QueryServiceHelper.exists("tcept_cost_split_draft", new QFilter[0]));
        // The balancing -10 on A2 restores the 2640 total.
        CostSplitSeed.adjust(page, seed.a2, "taxamount1", "-10");
        // a rate row still lacking its items or method is left out of the stored draft
        CostSplitSeed.step(page, 1).invokeOperation("newentry");
        // The new empty rows carry no items or method, yet the save below still succeeds.
        CostSplitSeed.step(page, 2).invokeOperation("newentry");
        page.clickToolbarItem("save");
        assertEquals(1, QueryServiceHelper.query("tcept_cost_split_draft", "id", new QFilter[0]).size());
        // the draft is stored with its four tables and manual adjustments, the header locked
        DynamicObject draft = CostSplitDraftService.getDraftDataByPk(page.getPageCache().get("mainbillpk"));
        // The stored draft has billstatus "A", and its billno equals the page's draftnumber.
        assertEquals("A", draft.getString("billstatus"));
        assertEquals(page.getModel().getValue("draftnumber"), draft.getString("billno"));
        assertEquals(Boolean.FALSE, page.isEnable("org"));
        // costtotal is the balanced 2640.
        assertEquals(0, new BigDecimal("2640").compareTo(draft.getBigDecimal("costtotal")));
        assertEquals(2 * 3, draft.getDynamicObjectCollection("entryentity").size());
        assertEquals(2, draft.getDynamicObjectCollection("entryentity1").size());
        // entryentity2 and entryentity3 hold multiples of the five step-3 rows (total, A, A1, A2,
        // B), and entryentity1 holds the two step-2 rows.
        assertEquals(5 * 3, draft.getDynamicObjectCollection("entryentity2").size());
        assertEquals(5 * 2, draft.getDynamicObjectCollection("entryentity3").size());
        // Both manual adjustments, +10 and -10, are stored as detail records against the draft id.
        assertEquals(2, ManualAdjustDetailService.queryDataByBiz("tcept_cost_split_draft_entryentity2", draft.getLong("id")).size());

        // A second draft for the same scheme version and project is refused. The message names
        // version V1 and project P from the seed.
        FormView second = seed.walkToStep3();
        second.clickToolbarItem("save");
        assertTrue(second.getNotifications().contains("error: 保存失败：“V1”在“P”中已存在数据，请检查。"));
    }

    @Test
    void deskRecalcKeepsOrDropsTheStoredManualAdjustmentsAsAsked() {
        FormView page = seed.walkToStep3();
        CostSplitSeed.adjust(page, seed.a1, "taxamount1", "10");
        CostSplitSeed.adjust(page, seed.a2, "taxamount1", "-10");
        page.clickToolbarItem("save");
        long id = Long.parseLong(page.getPageCache().get("mainbillpk"));
        // With false, recalc keeps the two stored adjustment records, and A1's period-01 amount
        // stays 1237.5 + 10 = 1247.5.
        assertTrue(CostSplitDraftService.reCalcOne(id, false).isSuccess());
        assertEquals(2, QueryServiceHelper.query("tcept_adj_record", "id", new QFilter("bizid", "=", id).toArray()).size());
        assertTrue(CostSplitDraftService.getDraftDataByPk(String.valueOf(id)).getDynamicObjectCollection("entryentity2").stream()
                .anyMatch(r -> r.getLong("costitem2.id") == seed.a1 && "01".equals(r.getString("period2"))
                        && r.getBigDecimal("hsje").compareTo(new BigDecimal("1247.5")) == 0));
        // With true, the records are deleted and A1 falls back to its computed 1650 × 0.75 =
        // 1237.5.
        assertTrue(CostSplitDraftService.reCalcOne(id, true).isSuccess());
        assertEquals(0, QueryServiceHelper.query("tcept_adj_record", "id", new QFilter("bizid", "=", id).toArray()).size());
        assertTrue(CostSplitDraftService.getDraftDataByPk(String.valueOf(id)).getDynamicObjectCollection("entryentity2").stream()
                .anyMatch(r -> r.getLong("costitem2.id") == seed.a1 && "01".equals(r.getString("period2"))
                        && r.getBigDecimal("hsje").compareTo(new BigDecimal("1237.5")) == 0));
    }

    @Test
    void aSubmittedDraftIsReadOnly() {
        FormView first = seed.walkToStep3();
        first.clickToolbarItem("save");
        String id = first.getPageCache().get("mainbillpk");
        DynamicObject draft = CostSplitDraftService.getDraftDataByPk(id);
        // Writing billstatus "B" to the stored draft makes it a bill other than "A" for the checks
        // below.
        draft.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{draft});
        Map<String, Object> params = new HashMap<>();
        params.put("mainbillpk", id);
        FormView page = CostSplitSeed.open(params);
        page.clickToolbarItem("next");
        page.clickToolbarItem("next");
        // On that draft, save is hidden and recalc returns null with an error.
        assertEquals(Boolean.FALSE, page.isVisible("save"));
        assertNull(page.invokeOperation("recalc"));
        assertTrue(page.getNotifications().contains("error: 只能对“暂存”的单据进行“重新取数”。"));
        FormView step3 = (FormView) CostSplitSeed.step(page, 3);
        // Step 3 opens in VIEW status, so the pop-up adjustment below changes neither A1's 1237.5
        // nor the cached adjustment records.
        assertEquals(OperationStatus.VIEW, step3.getFormShowParameter().getStatus());
        CostSplitSeed.adjust(page, seed.a1, "taxamount1", "10");
        assertEquals(0, new BigDecimal("1237.5").compareTo(CostSplitSeed.row(step3, "entryentity", seed.a1).getBigDecimal("taxamount1")));
        assertEquals("[]", page.getPageCache().get("AdjustRecordDto"));
    }
}
