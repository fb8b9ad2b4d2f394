/*
 * Builds one fixed data set for the desk tests and keeps the ids it creates in its fields. The
 * data is a business definition listing the seven paper types, two taxpayer orgs, one project for
 * each org in a shared group, and one enabled scheme with two versions for each org. Call seed()
 * right after a store reset and before paper() or papers(), because those methods route a version
 * code to an org, project and scheme through the stored ids. record() then reads the desk record
 * that each paper save leaves behind.
 */
package kd.taxc.tcept.formplugin.statistics;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.SeedData;

/** Two orgs with a project and an approved two-version scheme each, the seven paper types in control order, and papers. */
public class DeskSeed extends SeedData {
    /**
     * Control order: the business definition gets its entries in this order, and the tests match
     * list rows to it by index, so index 6 is always the liquidation table and reordering the list
     * shifts every index-based assertion.
     */
    public static final List<String> BILLS = Arrays.asList("tcept_income_book", "tcept_inco_adj_draft", "tcept_cost_adj_draft",
            "tcept_cost_split_draft", "tcept_qita_draft_bill", "tcept_pre_land_measure", "tcept_liquida_calc");
    /**
     * These four types keep their project in "houseproject" rather than "project"; paper() picks
     * the field name by checking membership here.
     */
    private static final List<String> HOUSEPROJECT = Arrays.asList("tcept_inco_adj_draft", "tcept_cost_adj_draft",
            "tcept_cost_split_draft", "tcept_liquida_calc");
    /**
     * Set only by seed(); on a DeskSeed built any other way they stay 0, and paper() would write
     * those zeros into the paper.
     */
    public long org1, org2, project1, project2, scheme1, scheme2;

    public static DeskSeed seed() {
        DeskSeed s = new DeskSeed();
        DynamicObject bizdef = obj("tpo_tcept_bizdef", "number", "PROJ-tax-001");
        for (String bill : BILLS) {
            bizdef.getDynamicObjectCollection("entryentity").addNew().set("entrynumber", bill);
        }
        save(bizdef);
        s.org1 = save(obj("bos_org", "number", "ORG01", "name", "Alpha", "istaxpayer", true, "enable", "1"));
        s.org2 = save(obj("bos_org", "number", "ORG02", "name", "Beta", "istaxpayer", true, "enable", "1"));
        // Makes org1 the current org of the request for every later save and for each desk the
        // tests open.
        RequestContext.get().setOrgId(s.org1);
        // Both projects share this one group.
        long group = save(obj("bastax_projectgroup", "number", "001"));
        s.project1 = save(obj("bastax_taxproject", "number", "P01", "name", "Harbour", "taxorg", s.org1, "status", "C", "enable", "1",
                "swqsytfl", "1", "group", group));
        s.project2 = save(obj("bastax_taxproject", "number", "P02", "name", "Garden", "taxorg", s.org2, "status", "C", "enable", "1",
                "swqsytfl", "1", "group", group));
        // Each scheme gets versions "<number>-0001" and "<number>-0002", so scheme1 owns FA01-0001
        // and FA01-0002.
        s.scheme1 = scheme("FA01", s.org1, s.project1);
        s.scheme2 = scheme("FA02", s.org2, s.project2);
        return s;
    }

    /**
     * Builds a scheme with two version entries and saves it through its save operation, so
     * save-time logic runs. It then reads the id back by number, so scheme numbers must be unique
     * in the store; with a duplicate number, queryOne would return only one of the rows.
     */
    static long scheme(String number, long org, long project) {
        DynamicObject scheme = obj("tcept_scheme", "number", number, "name", "Plan " + number, "org", org, "project", project,
                "clearperiod", "02", "reshareofunclear", "not", "enable", "1");
        for (int i = 1; i <= 2; i++) {
            DynamicObject v = scheme.getDynamicObjectCollection("entryentity").addNew();
            // For example, "FA01" + "-000" + 1 gives "FA01-0001" with the name "V1". The fixed
            // padding stays four digits only because the loop stops at 2.
            v.set("versioncode", number + "-000" + i);
            v.set("versionname", "V" + i);
        }
        // A refused save throws here, so a bad fixture fails during seeding and never hands a
        // missing id to the test.
        if (!OperationServiceHelper.executeOperate("save", "tcept_scheme", new DynamicObject[]{scheme}, OperateOption.create()).isSuccess()) {
            throw new IllegalStateException("scheme not saved");
        }
        return QueryServiceHelper.queryOne("tcept_scheme", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /** A paper of that type and version (FA01-* of project 1, FA02-* of project 2), saved by its save operation; the cost split draft, which has no save plug-in, is reported to the desk as its service does. */
    public long paper(String bill, String version, String status) {
        // Only the "FA01" prefix selects project 1. Any other code, FA03 included, is sent to
        // org2, project2 and scheme2.
        boolean first = version.startsWith("FA01");
        // substring(6) drops "tcept_": "tcept_income_book" with "FA01-0002" gives billno
        // "income_book-FA01-0002", which is the cbillno the form tests expect.
        DynamicObject p = obj(bill, "billno", bill.substring(6) + "-" + version, "billstatus", status, "org", first ? org1 : org2,
                HOUSEPROJECT.contains(bill) ? "houseproject" : "project", first ? project1 : project2, "scheme", first ? scheme1 : scheme2,
                "version", version);
        if (!OperationServiceHelper.executeOperate("save", bill, new DynamicObject[]{p}, OperateOption.create()).isSuccess()) {
            throw new IllegalStateException(bill + " not saved");
        }
        // This runs after the save, so p's id is the one just assigned and the desk record points
        // to the stored bill.
        if ("tcept_cost_split_draft".equals(bill)) {
            DeskServiceMediator.fireBillChange(bill, p.getLong("id"));
        }
        return p.getLong("id");
    }

    /** All seven papers of a version, in control order. */
    public void papers(String version, String status) {
        // Each paper is saved on its own, so a failure part way through leaves the earlier types
        // saved and throws on the failing one.
        for (String bill : BILLS) {
            paper(bill, version, status);
        }
    }

    public static FormView openDesk() {
        return FormView.open("tcept_measure_desk");
    }

    /**
     * Finds the single desk record for a paper type and version; the tests read its billid,
     * createstatus, calcstatus and billstate.
     */
    public static DynamicObject record(String bill, String version) {
        return QueryServiceHelper.queryOne("tcept_desk_bill_record", "id,billid,cbillno,billstate,createstatus,calcstatus",
                new QFilter[]{new QFilter("billmetanumber", "=", bill), new QFilter("version", "=", version)});
    }
}
