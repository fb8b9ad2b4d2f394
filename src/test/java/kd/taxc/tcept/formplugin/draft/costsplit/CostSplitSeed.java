/*
 * Builds one fixed data set in the in-memory store for every cost split test and offers helpers
 * that drive the wizard as a user would. The constructor clears the store, saves the org and
 * points the request context at it. It then saves the project, the scheme with its version, the
 * cost items, the report and the split methods, plus an adjustment draft whose totals
 * CostAdjustDraftService computes from that report. openNew and open start the page, fillStep1 and
 * fillStep2 enter the bases, and walkToStep3 chains them. step, row, setItems and adjust reach
 * into the child step views and pop-ups that those calls open, and the tests name items by the ids
 * kept in fields.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DataStore;
import kd.taxc.tcept.business.draft.CostAdjustDraftService;
import kd.taxc.tcept.SeedData;

/**
 * Seed shared by the cost split tests: a taxpayer org, a project, a scheme with two clearing
 * periods and one version, a cost report with items on two levels (A with leaves A1, A2; leaf B)
 * over two periods, two split methods, and the cost adjustment draft computed from the report
 * with one undated manual adjustment of B (+110 / +100). Adjusted totals: 2640 / 2400.
 */
class CostSplitSeed extends SeedData {
    /**
     * Version code of the scheme's only version row. The pages and the adjustment draft are keyed
     * on it.
     */
    static final String VERSION = "FA01-0001";
    /**
     * Store ids of the seeded records: a is the parent of a1 and a2, and m1 and m2 are the split
     * methods.
     */
    long org, project, scheme, a, a1, a2, b, m1, m2;

    CostSplitSeed() {
        // Clearing the store first keeps every test's ids and queries independent of earlier
        // tests.
        DataStore.reset();
        org = save("bos_org", "number", "ORG01", "name", "Org", "istaxpayer", true, "enable", "1");
        // Pages opened without an org param default to this request-context org.
        RequestContext.get().setOrgId(org);
        long group = save("bastax_projectgroup", "number", "001", "name", "G");
        project = save("bastax_taxproject", "number", "P01", "name", "P", "taxorg", org, "status", "C", "enable", "1",
                "group", group, "swqsytfl", "1");
        long costver = save("tdm_version", "number", "CV1", "name", "CV1");
        // clearperiod "02" gives the scheme two clearing periods, which sizes the period rows and
        // columns of steps 2 and 3.
        DynamicObject s = obj("tcept_scheme", "number", "FA01", "name", "FA01", "org", org, "project", project,
                "clearperiod", "02", "sameclearofcost", "0", "enable", "1", "status", "C");
        DynamicObject v = s.getDynamicObjectCollection("entryentity").addNew();
        v.set("versioncode", VERSION);
        v.set("versionname", "V1");
        v.set("costver", costver);
        scheme = save(s);
        a = save("tdm_costitem", "number", "01", "name", "A", "level", 1, "longnumber", "01");
        a1 = save("tdm_costitem", "number", "0101", "name", "A1", "level", 2, "parent", a, "longnumber", "01.0101");
        a2 = save("tdm_costitem", "number", "0102", "name", "A2", "level", 2, "parent", a, "longnumber", "01.0102");
        b = save("tdm_costitem", "number", "02", "name", "B", "level", 1, "longnumber", "02");
        DynamicObject rpt = obj("tdm_costrpt", "billno", "R1", "createorg", org, "taxproject", project, "version", costver,
                "enable", "1", "status", "C");
        // Each row is {cost item, period, tax-inclusive, tax-exclusive}. A's rows equal A1 + A2
        // per period (1100 + 220 = 1320 and 550 + 0 = 550), so the leaves alone total 1650 + 220 +
        // 660 = 2530 before B's adjustment.
        long[][] rows = {{a, 1, 1320, 1200}, {a, 2, 550, 500}, {a1, 1, 1100, 1000}, {a1, 2, 550, 500},
                {a2, 1, 220, 200}, {a2, 2, 0, 0}, {b, 1, 330, 300}, {b, 2, 330, 300}};
        for (long[] r : rows) {
            DynamicObject e = rpt.getDynamicObjectCollection("entryentity").addNew();
            e.set("costitem", r[0]);
            e.set("periodnum", (int) r[1]);
            e.set("taxamount", new BigDecimal(r[2]));
            e.set("amount", new BigDecimal(r[3]));
        }
        save(rpt);
        m1 = save("tcept_cost_allo_meth", "number", "M1", "name", "M1", "createorg", org, "enable", "1");
        m2 = save("tcept_cost_allo_meth", "number", "M2", "name", "M2", "createorg", org, "enable", "1");
        DynamicObject adj = obj("tcept_cost_adj_draft", "billno", "CA1", "billstatus", "A", "org", org, "houseproject", project,
                "scheme", scheme, "version", VERSION, "sameclearofcost", "0");
        // This manual adjustment adds 110 / 100 to B, which lifts the totals to 2640 / 2400.
        DynamicObject manual = adj.getDynamicObjectCollection("entryentity1").addNew();
        manual.set("costadtype1", "tz");
        manual.set("costitem1", b);
        manual.set("sgtzzhsje1", new BigDecimal("110"));
        manual.set("sgtzzbhsje1", new BigDecimal("100"));
        // The manual entries are first turned into maps. callBillAll then computes against the
        // saved report, and its "cbhj" result fills entryentity2, so the report must be saved
        // before this call.
        List<Map<String, Object>> cbsgtz = CostAdjustDraftService.getCbsgTzEntryData(adj.getDynamicObjectCollection("entryentity1"));
        CostAdjustDraftService.setCbhjEntryEntity(adj.getDynamicObjectCollection("entryentity2"),
                CostAdjustDraftService.callBillAll(org, project, scheme, VERSION, cbsgtz).get("cbhj"));
        save(adj);
    }

    /** Opens a new wizard from the desk's params. */
    FormView openNew() {
        // Ids are passed as strings.
        Map<String, Object> p = new HashMap<>();
        p.put("org", String.valueOf(org));
        p.put("project", String.valueOf(project));
        p.put("scheme", String.valueOf(scheme));
        p.put("version", VERSION);
        return open(p);
    }

    /** A new draft with steps 1 and 2 filled, focused on step 3. */
    FormView walkToStep3() {
        FormView page = openNew();
        fillStep1(step(page, 1));
        // Each "next" has to happen before the following step's view exists and can be filled.
        page.clickToolbarItem("next");
        fillStep2(step(page, 2));
        page.clickToolbarItem("next");
        return page;
    }

    /** Enters an adjustment of a step-3 cell in its pop-up and confirms it. */
    static void adjust(FormView page, long costitem, String field, String value) {
        FormView step3 = (FormView) step(page, 3);
        // Clicking the item's cell hyperlink in the step-3 table opens the adjustment pop-up. The
        // row index is the row's position in that entry.
        step3.clickHyperlink("entryentity", field, step3.getModel().getEntryEntity("entryentity").indexOf(row(step3, "entryentity", costitem)));
        // The newest child view is taken as the pop-up, so this relies on the click having opened
        // it last.
        FormView pop = step3.getChildViews().get(step3.getChildViews().size() - 1);
        pop.setValue("adjustvalue", new BigDecimal(value));
        pop.clickButton("btnok");
    }

    static FormView open(Map<String, Object> params) {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("tcept_cost_split_page");
        p.setCustomParams(params);
        return FormView.open(p);
    }

    /** Fills step 1: A1+A2 by M1 with bases 3 and 1 (rates 0.75 / 0.25), B by M2 with bases 1 and 1. */
    void fillStep1(IFormView step1) {
        step1.invokeOperation("newentry");
        step1.invokeOperation("newentry");
        setItems(step1, "costitem", 0, a1, a2);
        step1.getModel().setValue("costsplitmethod", m1, 0);
        // The rates follow from these bases and are never set directly.
        step1.getModel().setValue("basenum1", new BigDecimal(3), 0);
        step1.getModel().setValue("basenum2", BigDecimal.ONE, 0);
        setItems(step1, "costitem", 1, b);
        step1.getModel().setValue("costsplitmethod", m2, 1);
        step1.getModel().setValue("basenum1", BigDecimal.ONE, 1);
        step1.getModel().setValue("basenum2", BigDecimal.ONE, 1);
    }

    /** Fills step 2: in each period all leaves by M1, split 1 : 1 : 2 : 0 (rates 0.25 / 0.25 / 0.5 / 0). */
    void fillStep2(IFormView step2) {
        for (int row = 0; row < 2; row++) {
            step2.invokeOperation("newentry");
            setItems(step2, "costitem1", row, a1, a2, b);
            step2.getModel().setValue("costsplitmethod1", m1, row);
            // Row 0 takes term "01" and row 1 takes "02", one row per clearing period.
            step2.getModel().setValue("clearterm1", row == 0 ? "01" : "02", row);
            step2.getModel().setValue("basenum1", BigDecimal.ONE, row);
            step2.getModel().setValue("basenum2", BigDecimal.ONE, row);
            step2.getModel().setValue("basenum3", new BigDecimal(2), row);
        }
    }

    static void setItems(IFormView view, String key, int row, long... ids) {
        // A new collection of the field's own type replaces the whole multi-select value, so items
        // already in the cell are dropped. The row is always read from "entryentity", the entry
        // name that steps 1 and 2 share.
        DynamicObjectCollection items = new DynamicObjectCollection(
                view.getModel().getEntryRowEntity("entryentity", row).getDynamicObjectCollection(key).getDynamicObjectType(), null);
        for (long id : ids) {
            // fbasedataid_id carries the referenced cost item's id.
            items.addNew().set("fbasedataid_id", id);
        }
        view.getModel().setValue(key, items, row);
    }

    static IFormView step(FormView page, int step) {
        // Steps are child views registered in the page cache under "pageid_step" plus the step
        // number. Before the page opens a step, that key is absent.
        return page.getView(page.getPageCache().get("pageid_step" + step));
    }

    /** The row of a cost item (0 for the total row) in a step-3 table. */
    static DynamicObject row(IFormView step3, String entry, long costitem) {
        for (DynamicObject r : step3.getModel().getEntryEntity(entry)) {
            // The period table keys items by "costitem" and the four-way table by "costitem1".
            DynamicObject item = r.getDynamicObject(entry.equals("entryentity") ? "costitem" : "costitem1");
            // A row without a cost item is the total row and matches costitem 0. If no row
            // matches, the method returns null.
            if (item == null ? costitem == 0 : item.getLong("id") == costitem) {
                return r;
            }
        }
        return null;
    }
}
