/*
 * Seeds everything the other-adjustments wizard reads and keeps the saved ids in public fields.
 * seed(swqsytfl) empties the store and saves the org, then sets it in the request context. Next
 * come the project with the given classification and scheme FA01 with two periods and one version
 * row. Last are two split methods, a cost split draft under the same org, project, scheme and
 * version, and a private swyc rule. The rule's fetch rows pick tax-included or tax-excluded
 * amounts by cost item name. obj, fill and save come from SeedData, and save is used here for the
 * id it returns.
 */
package kd.taxc.tcept.formplugin.draft;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;
import kd.taxc.tcept.SeedData;

/**
 * Seeds what the other-adjustments wizard reads: an org, a project of the given classification with a two-period
 * scheme (version V1), two split methods and the cost split draft of that key, cost figures and the fetch rule.
 */
public class QiTaAdjustDraftSeed extends SeedData {
    public long org;
    public long project;
    public long scheme;
    public long method1;
    public long method2;
    /**
     * Shared by the scheme's version row and the draft, so both carry the same key.
     */
    public final String version = "FA01-0001";

    public static QiTaAdjustDraftSeed seed(String swqsytfl) {
        DataStore.reset();
        QiTaAdjustDraftSeed s = new QiTaAdjustDraftSeed();
        s.org = save(obj("bos_org", "number", "ORG01", "name", "Org", "istaxpayer", true, "enable", "1"));
        RequestContext.get().setOrgId(s.org);
        long group = save(obj("bastax_projectgroup", "number", "001", "name", "Projects"));
        s.project = save(obj("bastax_taxproject", "number", "P01", "name", "Project", "taxorg", s.org, "status", "C",
                "enable", "1", "group", group, "swqsytfl", swqsytfl));
        DynamicObject scheme = obj("tcept_scheme", "number", "FA01", "name", "Scheme", "org", s.org, "project", s.project,
                "clearperiod", "02", "deductbycost", "0", "enable", "1", "status", "C");
        // The version row gets its code here and its name on the next line; the row is reached
        // again through get(0) because it is the only one.
        scheme.getDynamicObjectCollection("entryentity").addNew().set("versioncode", s.version);
        scheme.getDynamicObjectCollection("entryentity").get(0).set("versionname", "V1");
        s.scheme = save(scheme);
        s.method1 = save(obj("tcept_cost_allo_meth", "number", "M1", "name", "By area", "createorg", s.org, "enable", "1"));
        s.method2 = save(obj("tcept_cost_allo_meth", "number", "M2", "name", "By value", "createorg", s.org, "enable", "1"));
        // Status A; the draft stores the period count as the number 2, while the scheme holds
        // "02".
        DynamicObject draft = obj("tcept_cost_split_draft", "billno", "CS01", "billstatus", "A", "org", s.org,
                "houseproject", s.project, "scheme", s.scheme, "version", s.version, "clearperiod", 2, "swqsytfl", swqsytfl);
        // step 1: period rates per method (method 1: 0.3333 / 0.6666, method 2: 0.6 / 0.4)
        rates(draft, 1L, s.method1, "0.3333", "0.6666");
        rates(draft, 2L, s.method2, "0.6", "0.4");
        // step 2: tax-state rates (ptzz, fptzz, qtlx, fqsyt); method 2 only has period 01
        DynamicObjectCollection e1 = draft.getDynamicObjectCollection("entryentity1");
        // Method 1, period 01: bases 5 / 3 / 2 / 0 give rates 0.5 / 0.3 / 0.2 / 0.
        fill(e1.addNew(), "costsplitmethod1", s.method1, "clearterm1", "01", "basenum1", 5, "splitrate1", "0.5",
                "basenum2", 3, "splitrate2", "0.3", "basenum3", 2, "splitrate3", "0.2", "basenum4", 0, "splitrate4", "0");
        fill(e1.addNew(), "costsplitmethod1", s.method1, "clearterm1", "02", "basenum1", 1, "splitrate1", "0.25",
                "basenum2", 1, "splitrate2", "0.25", "basenum3", 2, "splitrate3", "0.5", "basenum4", 0, "splitrate4", "0");
        // Method 2's one row sets only the first tax state, with rate 1.
        fill(e1.addNew(), "costsplitmethod1", s.method2, "clearterm1", "01", "basenum1", 1, "splitrate1", "1");
        // step 3: cost figures per cost item, period and tax state (tax-included / tax-excluded)
        long land = save(obj("tdm_costitem", "number", "01", "name", "土地成本", "level", 1));
        long dev = save(obj("tdm_costitem", "number", "02", "name", "房地产开发成本", "level", 1));
        long fin = save(obj("tdm_costitem", "number", "03", "name", "财务费用", "level", 1));
        DynamicObjectCollection e3 = draft.getDynamicObjectCollection("entryentity3");
        fill(e3.addNew(), "costitem3", land, "period3", "01", "ptzztaxamount", 100, "ptzznotaxamount", 90,
                "fptzztaxamount", 50, "fptzznotaxamount", 45, "qtlxfctaxamount", 30, "qtlxfcnotaxamount", 27);
        // Period 02 has land cost for ordinary housing only.
        fill(e3.addNew(), "costitem3", land, "period3", "02", "ptzztaxamount", 40, "ptzznotaxamount", 36);
        fill(e3.addNew(), "costitem3", dev, "period3", "01", "ptzztaxamount", 200, "ptzznotaxamount", 180,
                "qtlxfctaxamount", 60, "qtlxfcnotaxamount", 54);
        fill(e3.addNew(), "costitem3", fin, "period3", "01", "ptzztaxamount", 12, "ptzznotaxamount", 11);
        save(draft);
        // land cost is taken tax-included, development cost tax-excluded
        DynamicObject rule = obj("tcept_rule_config", "number", "R01", "name", "Rule", "org", s.org, "project", s.project,
                "ruletype", "private", "rulepurpose", "swyc", "status", "C", "enable", "1");
        // Fetch rows name cost items by the same text the items were saved with.
        fill(rule.getDynamicObjectCollection("entryentityfetch").addNew(), "costitemname", "土地成本", "fetchtype", "includingtax");
        fill(rule.getDynamicObjectCollection("entryentityfetch").addNew(), "costitemname", "房地产开发成本", "fetchtype", "excludingtax");
        save(rule);
        return s;
    }

    /**
     * Adds three rows for one method under one rowid, for periods 00, 01 and 02. Period 00 always
     * gets rate 1, and each basenum is its rate shifted four places, e.g. 0.3333 -> 3333 and 1 ->
     * 10000.
     */
    private static void rates(DynamicObject draft, long rowid, long method, String rate1, String rate2) {
        String[][] periods = {{"00", "1"}, {"01", rate1}, {"02", rate2}};
        for (String[] p : periods) {
            fill(draft.getDynamicObjectCollection("entryentity").addNew(), "rowid", rowid, "costsplitmethod", method,
                    "period", p[0], "splitrate", p[1], "basenum", new BigDecimal(p[1]).movePointRight(4));
        }
    }
}
