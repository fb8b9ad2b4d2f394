/*
 * Builds the fixture shared by both draft test classes and offers helpers that read or fill the
 * draft form. seed() resets the store and saves records in dependency order: org, project, cost
 * version, scheme, desk record, cost items, then a status C report, keeping the ids in fields.
 * item(), report() and incomeDraft() look up items by number in the items map, so an item must be
 * added before anything refers to it. The static readers format entries and amounts as strings for
 * whole-row asserts.
 */
package kd.taxc.tcept.formplugin.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.taxc.tcept.SeedData;

/**
 * Seeds a taxpayer org, a project (cost periods "2"), a scheme with one version, a cost report with a
 * three-level item tree over two periods, and a desk record for the cost adjustment draft.
 */
class CostAdjustDraftSeed extends SeedData {
    /**
     * The code of the scheme's only version; the desk record, the income draft and desk parameters
     * all use it.
     */
    static final String VERSION = "FA01-0001";
    long org;
    long project;
    long scheme;
    long costVer;
    long report;
    /**
     * Maps item number to saved id. item() also reads it to find a parent, so parents must be
     * added before their children.
     */
    final Map<String, Long> items = new HashMap<>();

    static CostAdjustDraftSeed seed() {
        // Reset first so this seed is the only data in the store.
        DataStore.reset();
        CostAdjustDraftSeed s = new CostAdjustDraftSeed();
        s.org = save("bos_org", "number", "ORG01", "name", "Org", "istaxpayer", true, "enable", "1");
        // Forms opened later default to this org.
        RequestContext.get().setOrgId(s.org);
        long group = save("bastax_projectgroup", "number", "001", "name", "Group");
        s.project = save("bastax_taxproject", "number", "P01", "name", "Project", "taxorg", s.org, "status", "C", "enable", "1",
                "group", group, "swqsytfl", "1", "cbfq", "2");
        s.costVer = save("tdm_version", "number", "CV1", "name", "Cost V1");
        DynamicObject scheme = obj("tcept_scheme", "number", "FA01", "name", "Scheme", "org", s.org, "project", s.project,
                "clearperiod", "02", "sameclearofcost", "1", "enable", "1", "status", "C");
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("versioncode", VERSION);
        row.set("versionname", "V1");
        row.set("costver", s.costVer);
        s.scheme = save(scheme);
        // The desk record starts at wbz for the draft bill, and the form test expects save and
        // delete to move it.
        save("tcept_desk_bill_record", "org", s.org, "project", s.project, "scheme", s.scheme, "version", VERSION,
                "controlseq", 1, "billmetanumber", "tcept_cost_adj_draft", "createstatus", "wbz");
        s.item("01", "土地成本", null);
        s.item("0101", "土地出让金", "01");
        s.item("010101", "出让金", "0101");
        s.item("010102", "契税", "0101");
        s.item("02", "房地产开发成本", null);
        s.item("0201", "建安工程费", "02");
        s.item("04", "税金", null);
        // Parent rows carry 0: their figures come from the roll-up.
        s.report = s.report("C", new Object[][]{{"01", 1, 0, 0}, {"0101", 1, 0, 0}, {"010101", 1, 100, 90}, {"010101", 2, 50, 45},
                {"010102", 1, 30, 30}, {"02", 1, 0, 0}, {"0201", 1, 200, 180}, {"0201", 2, 100, 90}, {"04", 1, 10, 10}});
        return s;
    }

    void item(String number, String name, String parent) {
        // A top-level item has no parent id; an unknown parent number gives null here and fails on
        // the load below.
        Long parentId = parent == null ? null : items.get(parent);
        // The long number extends the parent's by a dot and this number, and the level counts its
        // segments: 010101 under 0101 under 01 gives 01.0101.010101, level 3.
        String longNumber = parent == null ? number : BusinessDataServiceHelper.loadSingle(parentId, "tdm_costitem").getString("longnumber") + "." + number;
        // The store is the store's own id for the item, kept under its number.
        items.put(number, save("tdm_costitem", "number", number, "name", name, "level", longNumber.split("\\.").length,
                "parent", parentId, "longnumber", longNumber, "org", org));
    }

    /** A cost report of that status; rows are {item number, period, tax-inclusive, tax-exclusive}. */
    long report(String status, Object[][] rows) {
        // The bill number is built from the status, so two reports of the same status share it.
        DynamicObject rpt = obj("tdm_costrpt", "billno", "CR-" + status, "createorg", org, "taxproject", project, "version", costVer,
                "enable", "1", "status", status);
        for (Object[] r : rows) {
            DynamicObject e = rpt.getDynamicObjectCollection("entryentity").addNew();
            // An item number not in the map stores a null cost item.
            e.set("costitem", items.get((String) r[0]));
            e.set("periodnum", r[1]);
            // Going through toString lets Integer cells become exact BigDecimals.
            e.set("taxamount", new BigDecimal(r[2].toString()));
            e.set("amount", new BigDecimal(r[3].toString()));
        }
        return save(rpt);
    }

    /** An income adjustment draft whose deemed-sale rows are {item number or null, clear term, cost total, cost tax-exclusive}. */
    void incomeDraft(Object[][] rows) {
        DynamicObject d = obj("tcept_inco_adj_draft", "billno", "SR-1", "billstatus", "A", "org", org, "houseproject", project,
                "scheme", scheme, "version", VERSION);
        for (Object[] r : rows) {
            DynamicObject e = d.getDynamicObjectCollection("entryentity1").addNew();
            // A null item number leaves the row without a cost item, which the form test uses to
            // show such rows are skipped.
            e.set("costitemtype", r[0] == null ? null : items.get((String) r[0]));
            e.set("clearterm1", r[1]);
            e.set("stxscosttotal", new BigDecimal(r[2].toString()));
            e.set("stxscostnotax", new BigDecimal(r[3].toString()));
        }
        save(d);
    }

    /** Adds a manual adjustment row as the user does: new row, type, item through the picker, amounts. */
    void addManual(FormView view, String type, String item, int taxIncl, int taxExcl) {
        view.invokeOperation("newentry1");
        // newentry1 appends, so the new row is the last index.
        int row = view.getModel().getEntryRowCount("entryentity1") - 1;
        view.setValue("costadtype1", type, row);
        // The item goes through the picker so its filter and change handlers run as for a user.
        view.selectF7("costitem1", items.get(item), row);
        view.setValue("sgtzzhsje1", new BigDecimal(taxIncl), row);
        view.setValue("sgtzzbhsje1", new BigDecimal(taxExcl), row);
    }

    static List<String> stxs(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("entryentity")) {
            // Every fetched row is expected to carry a cost item; a null one would throw here.
            rows.add(r.getString("costadtype") + "/" + r.getString("clearterm") + "/" + r.getDynamicObject("costitem").getString("number")
                    + "/" + plain(r.getBigDecimal("sgtzzhsje")) + "/" + plain(r.getBigDecimal("sgtzzbhsje")));
        }
        return rows;
    }

    /** The totals rows as "name tzqhsje tzqbhsje sgtzzhsje3 sgtzzbhsje4 tzhhsje tzhbhsje", names with their indent. */
    static List<String> totals(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("entryentity2")) {
            StringBuilder b = new StringBuilder(r.getString("costitemname"));
            // Column order matches the string layout in the method comment.
            for (String f : new String[]{"tzqhsje", "tzqbhsje", "sgtzzhsje3", "sgtzzbhsje4", "tzhhsje", "tzhbhsje"}) {
                b.append(' ').append(plain(r.getBigDecimal(f)));
            }
            rows.add(b.toString());
        }
        return rows;
    }

    static String plain(BigDecimal v) {
        // Stripping zeros then printing plainly gives "520" for 520.00 and avoids exponent form
        // such as 5.2E+2.
        return v.stripTrailingZeros().toPlainString();
    }

    static String last(FormView view) {
        // The newest notification; with none, the index is −1 and the call throws.
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }
}
