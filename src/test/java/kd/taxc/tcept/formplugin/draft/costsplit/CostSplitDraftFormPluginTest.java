/*
 * Drives the cost split wizard page end to end on the shared seed. It opens the page with or
 * without desk params, fills steps 1 and 2, reads step 3, and saves, reopens, re-fetches,
 * refreshes, resets and copies a draft. Each test builds a fresh seed, so stored drafts never
 * carry over between tests. The current step is read from the page cache key "focus_step". Each
 * step's child view is found through CostSplitSeed.step, so a step can only be inspected after the
 * page has opened it.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostSplitDraftFormPluginTest {
    private CostSplitSeed seed;

    @BeforeEach
    void setUp() {
        seed = new CostSplitSeed();
    }

    /**
     * Compares with compareTo rather than equals so that scale is ignored, e.g. 0.750 matches
     * "0.75". The cast throws ClassCastException if the field holds anything other than a
     * BigDecimal.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    /** A new draft from the desk's params walks step 1 (period rates) and step 2 (tax-state rates) to step 3. */
    @Test
    void newDraftWalksThroughTheSteps() {
        FormView page = seed.openNew();
        // The scheme's clearperiod "02" reaches the model as the number 2.
        assertEquals(2, page.getModel().getValue("clearperiod"));
        assertEquals("1", page.getPageCache().get("focus_step"));
        IFormView step1 = CostSplitSeed.step(page, 1);
        seed.fillStep1(step1);
        DynamicObject row0 = step1.getModel().getEntryRowEntity("entryentity", 0);
        // basenum0 is the sum of the row's bases, 3 + 1 = 4, and each rate is its base over that
        // sum: 3 / 4 = 0.75 and 1 / 4 = 0.25. B's bases 1 and 1 give 0.5 each.
        assertAmount("4", row0.get("basenum0"));
        assertAmount("0.75", row0.get("splitrate1"));
        assertAmount("0.25", row0.get("splitrate2"));
        assertAmount("0.5", step1.getModel().getValue("splitrate1", 1));
        // Every filled step-1 row carries a non-zero rowid.
        assertTrue(row0.getLong("rowid") != 0L);
        page.clickToolbarItem("next");
        assertEquals("2", page.getPageCache().get("focus_step"));
        IFormView step2 = CostSplitSeed.step(page, 2);
        seed.fillStep2(step2);
        for (int row = 0; row < 2; row++) {
            // In each period row the bases 1, 1 and 2 sum to 4, which gives rates 0.25, 0.25 and
            // 0.5.
            assertAmount("4", step2.getModel().getValue("basenum0", row));
            assertAmount("0.25", step2.getModel().getValue("splitrate1", row));
            assertAmount("0.25", step2.getModel().getValue("splitrate2", row));
            assertAmount("0.5", step2.getModel().getValue("splitrate3", row));
        }
        page.clickToolbarItem("next");
        assertEquals("3", page.getPageCache().get("focus_step"));
        IFormView step3 = CostSplitSeed.step(page, 3);
        assertNotNull(step3);
        // Cost item 0 selects the total row. 2640 is the seed's adjusted tax-inclusive total: A1
        // 1650 + A2 220 + B 660 + 110.
        assertAmount("2640", CostSplitSeed.row(step3, "entryentity", 0).get("taxamount0"));
        // "forward" moves back one step, so the focus returns to step 2.
        page.clickToolbarItem("forward");
        assertEquals("2", page.getPageCache().get("focus_step"));

        // without params the defaults apply: the user's org, its first project, latest scheme, first version
        FormView byDefault = CostSplitSeed.open(new HashMap<>());
        // The org default is the org the seed set on the request context.
        assertEquals(seed.org, ((DynamicObject) byDefault.getModel().getValue("org")).getLong("id"));
        assertEquals(seed.scheme, ((DynamicObject) byDefault.getModel().getValue("scheme")).getLong("id"));
        assertEquals(CostSplitSeed.VERSION, byDefault.getModel().getValue("version"));
        assertNotNull(CostSplitSeed.step(byDefault, 1));
    }

    /** A saved draft reopens with its steps; re-fetch keeps its adjustments, refresh reloads, reset starts over. */
    @Test
    void savedDraftReopensRefetchesResets() {
        FormView first = seed.walkToStep3();
        // The +10 on A1 and the -10 on A2 keep the total at 2640, which a save requires.
        CostSplitSeed.adjust(first, seed.a1, "taxamount1", "10");
        CostSplitSeed.adjust(first, seed.a2, "taxamount1", "-10");
        first.clickToolbarItem("save");
        // The saved draft's primary key is read back from the page cache and passed as
        // "mainbillpk" to reopen it.
        String id = first.getPageCache().get("mainbillpk");
        Map<String, Object> params = new HashMap<>();
        params.put("mainbillpk", id);
        FormView page = CostSplitSeed.open(params);
        IFormView step1 = CostSplitSeed.step(page, 1);
        // The reopened step 1 holds both saved rows, and the first still carries A1 and A2 with
        // base 3 and rate 0.75.
        assertEquals(2, step1.getModel().getEntryEntity("entryentity").size());
        assertAmount("0.75", step1.getModel().getValue("splitrate1", 0));
        assertAmount("3", step1.getModel().getValue("basenum1", 0));
        assertEquals(2, step1.getModel().getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("costitem").size());
        page.clickToolbarItem("next");
        assertAmount("0.5", CostSplitSeed.step(page, 2).getModel().getValue("splitrate3", 1));
        page.clickToolbarItem("next");
        FormView step3 = (FormView) CostSplitSeed.step(page, 3);
        DynamicObject a1 = CostSplitSeed.row(step3, "entryentity", seed.a1);
        // A1's computed 1650 × 0.75 = 1237.5 plus the saved +10 gives 1247.5, and the adjusted
        // cell keeps its highlight colour.
        assertAmount("1247.5", a1.get("taxamount1"));
        assertEquals("合计", CostSplitSeed.row(step3, "entryentity", 0).getString("costitemname"));
        assertEquals("#DCFAE4", ((EntryGrid) step3.getControl("entryentity")).getCellColor(
                step3.getModel().getEntryEntity("entryentity").indexOf(a1), "taxamount1"));

        // re-fetch reads the cost adjustment draft again (B's adjustment now 220) and keeps the manual adjustments
        DynamicObject adj = BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("tcept_cost_adj_draft", "id", new QFilter[0]).get("id"), "tcept_cost_adj_draft");
        // Only the stored cost adjustment draft changes here. The open page picks up the change on
        // its next re-fetch.
        adj.getDynamicObjectCollection("entryentity1").get(0).set("sgtzzhsje1", new BigDecimal("220"));
        SaveServiceHelper.save(new DynamicObject[]{adj});
        page.clickToolbarItem("recalc");
        assertTrue(page.getNotifications().contains("success: 重新取数成功。"));
        assertAmount("1247.5", CostSplitSeed.row(step3, "entryentity", seed.a1).get("taxamount1"));
        // After the re-fetch, B totals 660 + 220 = 880, while A1 keeps its 1247.5.
        assertAmount("880", CostSplitSeed.row(step3, "entryentity", seed.b).get("taxamount0"));

        page.clickToolbarItem("refresh");
        // Refresh reloads the saved draft, so B drops back to 660 + 110 = 770 while the saved A1
        // adjustment remains.
        assertAmount("770", CostSplitSeed.row(step3, "entryentity", seed.b).get("taxamount0"));
        assertAmount("1247.5", CostSplitSeed.row(step3, "entryentity", seed.a1).get("taxamount1"));

        // Reset empties step 1, returns the focus to step 1 and clears the cached adjustment
        // records to "[]".
        page.clickToolbarItem("reset");
        assertTrue(page.getNotifications().contains("success: 重置底稿成功。"));
        assertEquals("1", page.getPageCache().get("focus_step"));
        assertEquals(0, CostSplitSeed.step(page, 1).getModel().getEntryEntity("entryentity").size());
        assertEquals("[]", page.getPageCache().get("AdjustRecordDto"));

        // a new draft started from the saved one copies its steps
        params.clear();
        // "originalbilid" names the source draft, and the copy opens focused on step 2.
        params.put("originalbilid", id);
        FormView copy = CostSplitSeed.open(params);
        assertEquals("2", copy.getPageCache().get("focus_step"));
        assertEquals(2, CostSplitSeed.step(copy, 1).getModel().getEntryEntity("entryentity").size());
        assertEquals(2, CostSplitSeed.step(copy, 2).getModel().getEntryEntity("entryentity").size());
    }
}
