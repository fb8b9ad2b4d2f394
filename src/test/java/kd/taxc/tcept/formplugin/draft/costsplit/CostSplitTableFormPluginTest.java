/*
 * Checks step 3 of the cost split wizard. It covers the period table (entryentity) built from the
 * step-1 rates and the four-way table (entryentity1) built from the step-2 rates. It then checks
 * that pop-up manual adjustments recompute both tables and mark the adjusted cell. Each test walks
 * a fresh seed to step 3 and finds rows by cost item id through CostSplitSeed.row.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

class CostSplitTableFormPluginTest {
    private CostSplitSeed seed;

    @BeforeEach
    void setUp() {
        seed = new CostSplitSeed();
    }

    /**
     * Uses compareTo so scale does not matter, and the failure message names the field that
     * differed.
     */
    static void assertAmount(String expected, DynamicObject row, String field) {
        BigDecimal actual = row.getBigDecimal(field);
        assertEquals(0, new BigDecimal(expected).compareTo(actual), field + ": " + expected + " != " + actual);
    }

    /** Step 3 splits each item's adjusted cost over the periods, rolls it up by level, then splits it four ways. */
    @Test
    void step3ComputesThePeriodAndFourWayTables() {
        FormView page = seed.walkToStep3();
        FormView step3 = (FormView) CostSplitSeed.step(page, 3);
        DynamicObject a1 = CostSplitSeed.row(step3, "entryentity", seed.a1);
        // A1 totals 1100 + 550 = 1650, and 1500 before tax. Rates 0.75 / 0.25 give 1237.5, 412.5
        // and 1125.
        assertAmount("1237.5", a1, "taxamount1");
        assertAmount("412.5", a1, "taxamount2");
        assertAmount("1125", a1, "notaxamount1");
        DynamicObject b = CostSplitSeed.row(step3, "entryentity", seed.b);
        // B's 660 + 110 = 770 at rate 0.5 gives 385.
        assertAmount("385", b, "taxamount1");
        assertAmount("770", b, "taxamount0");
        DynamicObject a = CostSplitSeed.row(step3, "entryentity", seed.a);
        // Parents roll up from their leaves: A's first period is 1237.5 + 220 × 0.75 = 1402.5.
        assertAmount("1402.5", a, "taxamount1");
        assertAmount("1870", a, "taxamount0");
        DynamicObject total = CostSplitSeed.row(step3, "entryentity", 0);
        // The total sums level-one items only: 1402.5 + 385 = 1787.5.
        assertAmount("1787.5", total, "taxamount1");
        assertAmount("2640", total, "taxamount0");
        assertAmount("2400", total, "notaxamount0");
        assertEquals("合计", total.getString("costitemname"));
        DynamicObject b4 = CostSplitSeed.row(step3, "entryentity1", seed.b);
        // The four-way split applies the step-2 rates to each period amount: 385 × 0.25 = 96.25,
        // 385 × 0.5 = 192.5, and 0 for the last share.
        assertAmount("96.25", b4, "ptzztaxamount1");
        assertAmount("192.5", b4, "qtlxfctaxamount1");
        assertAmount("0", b4, "fqsyttaxamount2");
        DynamicObject total4 = CostSplitSeed.row(step3, "entryentity1", 0);
        // On the total, 1787.5 × 0.25 = 446.875. Period 2 sums to 412.5 + 55 + 385 = 852.5, and
        // half of that is 426.25.
        assertAmount("446.875", total4, "ptzztaxamount1");
        assertAmount("426.25", total4, "qtlxfctaxamount2");
        step3.packageData("entryentity");
        int aRow = step3.getModel().getEntryEntity("entryentity").indexOf(a);
        // Parent rows have no hyperlink on their period cells, so only leaves can be adjusted
        // through the pop-up.
        assertTrue(((kd.bos.form.control.EntryGrid) step3.getControl("entryentity")).getNoLinkKeys(aRow).contains("taxamount1"));
        assertEquals(Boolean.FALSE, step3.isVisible("entryfieldgroupap3"));
        // a rate changed in step 1 reaches step 3 when the user comes back to it
        page.clickToolbarItem("forward");
        page.clickToolbarItem("forward");
        // Setting B's base to 3 against 1 makes its rates 0.75 / 0.25, so step 3 then gives 770 ×
        // 0.75 = 577.5.
        CostSplitSeed.step(page, 1).getModel().setValue("basenum1", new BigDecimal(3), 1);
        page.clickToolbarItem("next");
        page.clickToolbarItem("next");
        assertAmount("577.5", CostSplitSeed.row(step3, "entryentity", seed.b), "taxamount1");
    }

    /** A cell adjusted in the pop-up recomputes both tables and is highlighted. */
    @Test
    void manualAdjustmentRecomputesAndHighlights() {
        FormView page = seed.walkToStep3();
        CostSplitSeed.adjust(page, seed.a1, "taxamount1", "10");
        FormView step3 = (FormView) CostSplitSeed.step(page, 3);
        DynamicObject a1 = CostSplitSeed.row(step3, "entryentity", seed.a1);
        // A1's +10 flows up to A (1412.5), into the total (2650) and into the four-way table
        // (1247.5 × 0.25 = 311.875).
        assertAmount("1247.5", a1, "taxamount1");
        assertAmount("1412.5", CostSplitSeed.row(step3, "entryentity", seed.a), "taxamount1");
        assertAmount("2650", CostSplitSeed.row(step3, "entryentity", 0), "taxamount0");
        assertAmount("311.875", CostSplitSeed.row(step3, "entryentity1", seed.a1), "ptzztaxamount1");
        int row = step3.getModel().getEntryEntity("entryentity").indexOf(a1);
        assertEquals("#DCFAE4", ((kd.bos.form.control.EntryGrid) step3.getControl("entryentity")).getCellColor(row, "taxamount1"));
        // a second adjustment of the same cell replaces the first: the pop-up shows the history
        step3.clickHyperlink("entryentity", "taxamount1", row);
        FormView pop = step3.getChildViews().get(0);
        assertEquals(1, pop.getModel().getEntryEntity("entryentity").size());
        assertAmount("1247.5", pop.getModel().getDataEntity(), "originalvalue");
        // The result is 1237.5 - 20 = 1217.5, not 1247.5 - 20, even though the pop-up shows 1247.5
        // as the original value.
        pop.setValue("adjustvalue", new BigDecimal("-20"));
        pop.clickButton("btnok");
        assertAmount("1217.5", CostSplitSeed.row(step3, "entryentity", seed.a1), "taxamount1");
        // cancel returns nothing
        step3.clickHyperlink("entryentity", "taxamount1", row);
        step3.getChildViews().get(0).clickButton("btncancel");
        assertAmount("1217.5", CostSplitSeed.row(step3, "entryentity", seed.a1), "taxamount1");
        assertTrue(step3.getChildViews().isEmpty());
    }
}
