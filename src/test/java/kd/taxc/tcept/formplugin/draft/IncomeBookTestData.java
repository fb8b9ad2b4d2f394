/*
 * Builds the data the income book tests read, on an emptied store. seed() saves the user and org
 * and puts both into the request context, then saves the project, income version, scheme, sale
 * states, rooms and rule. The instance helpers project, scheme and room read orgId from the
 * instance, so seed() sets it before calling them. Every record goes through record(), which gives
 * it the same number and name, and save(), whose returned object supplies the id each caller
 * keeps.
 */
package kd.taxc.tcept.formplugin.draft;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds one org, project and scheme, three sale states, a ledger of four rooms and a private mapping rule. */
final class IncomeBookTestData {
    long orgId;
    long projectId;
    long schemeId;
    long incomeVerId;
    /**
     * Ids of the three tdm_salestate records, which the room revenues and the rule's mapping rows
     * refer to.
     */
    long sold;
    long presold;
    long parking;
    /**
     * Built in seed(); mapping() appends rows to it, so it must exist before mapping() is called.
     */
    DynamicObject rule;

    static IncomeBookTestData seed() {
        // Clears records from earlier tests so each seed starts from an empty store.
        DataStore.reset();
        IncomeBookTestData d = new IncomeBookTestData();
        RequestContext.get().setUserId(save(record("bos_user", "U01")).getLong("id"));
        DynamicObject org = record("bos_org", "ORG01");
        org.set("istaxpayer", true);
        d.orgId = save(org).getLong("id");
        // The org id goes into the context only after the org is saved, because the save gives the
        // id.
        RequestContext.get().setOrgId(d.orgId);
        d.projectId = d.project("P01", "1");
        d.incomeVerId = save(record("tdm_version", "IV01")).getLong("id");
        d.schemeId = d.scheme("FA01", d.projectId, "02", d.incomeVerId);
        d.sold = save(record("tdm_salestate", "已售")).getLong("id");
        d.presold = save(record("tdm_salestate", "预售")).getLong("id");
        d.parking = save(record("tdm_salestate", "车位")).getLong("id");
        // Against the mapping rows below, room 101 (area 90) falls in normal_house's (0, 144] and
        // room 102 (area 200) in un_normal_house's (144, no limit). Parking room 103 maps to
        // un_calc_state, and presold room 104 matches no row.
        d.room(d.projectId, d.incomeVerId, "101", d.sold, "90", "900000");
        d.room(d.projectId, d.incomeVerId, "102", d.sold, "200", "3000000");
        d.room(d.projectId, d.incomeVerId, "103", d.parking, "12", "100000");
        d.room(d.projectId, d.incomeVerId, "104", d.presold, "80", "800000");
        d.rule = BusinessDataServiceHelper.newDynamicObject("tcept_rule_config");
        d.rule.set("org", d.orgId);
        d.rule.set("project", d.projectId);
        d.rule.set("ruletype", "private");
        d.rule.set("rulepurpose", "swyc");
        d.rule.set("status", "C");
        d.rule.set("enable", "1");
        d.mapping("normal_house", d.sold, "0", "144");
        d.mapping("un_normal_house", d.sold, "144", "0");
        d.mapping("un_calc_state", d.parking, "0", "0");
        // Saved only after the three mapping rows are added, so they are stored with the rule.
        save(d.rule);
        return d;
    }

    /**
     * Each call saves a new group numbered 001, then an audited ("C"), enabled project under the
     * current orgId, and returns the project id.
     */
    long project(String number, String swqsytfl) {
        DynamicObject group = record("bastax_projectgroup", "001");
        DynamicObject project = record("bastax_taxproject", number);
        project.set("taxorg", orgId);
        project.set("status", "C");
        project.set("enable", "1");
        project.set("group", save(group).getLong("id"));
        project.set("swqsytfl", swqsytfl);
        return save(project).getLong("id");
    }

    /**
     * The scheme gets one version row coded from its number (FA01 -> FA01-0001), named V1 and
     * linked to the given income version; returns the scheme id.
     */
    long scheme(String number, long project, String clearperiod, long incomeVer) {
        DynamicObject scheme = record("tcept_scheme", number);
        scheme.set("org", orgId);
        scheme.set("project", project);
        scheme.set("clearperiod", clearperiod);
        scheme.set("reshareofunclear", "area");
        scheme.set("status", "C");
        scheme.set("enable", "1");
        DynamicObject version = scheme.getDynamicObjectCollection("entryentity").addNew();
        version.set("versioncode", number + "-0001");
        version.set("versionname", "V1");
        version.set("incomever", incomeVer);
        return save(scheme).getLong("id");
    }

    /**
     * The room is saved first because the revenue row stores the room's id; the revenue ties the
     * room to the org, income version and sale state.
     */
    void room(long project, long incomeVer, String name, long saleState, String area, String goodsValue) {
        DynamicObject room = record("tdm_room", name);
        room.set("taxproject", project);
        DynamicObject revenue = BusinessDataServiceHelper.newDynamicObject("tdm_room_revenue");
        revenue.set("taxorg", orgId);
        revenue.set("room", save(room).getLong("id"));
        revenue.set("version", incomeVer);
        revenue.set("fxsyt", saleState);
        revenue.set("kszc", "0");
        revenue.set("jzmj", new BigDecimal(area));
        revenue.set("hz", new BigDecimal(goodsValue));
        // Tax-included value is the goods value times 1.09, e.g. 900000 -> 981000.00; hz and hk
        // both keep the plain goods value.
        revenue.set("qyhsze", new BigDecimal(goodsValue).multiply(new BigDecimal("1.09")));
        revenue.set("hk", new BigDecimal(goodsValue));
        save(revenue);
    }

    /** One mapping row: sale state, self-hold "0", area in (min, max] (max 0 = no limit). */
    DynamicObject mapping(String taxState, long saleState, String minArea, String maxArea) {
        // Adds to the rule object held in the field; nothing is saved here, and the row is
        // returned so a caller can change it further.
        DynamicObject row = rule.getDynamicObjectCollection("entryentitymap").addNew();
        row.set("taxstate", taxState);
        // Sale state is a multi-select field, so it is added as an entry holding fbasedataid.
        row.getDynamicObjectCollection("salestate").addNew().set("fbasedataid", saleState);
        row.set("selfholdstate", "0");
        row.set("minarea", new BigDecimal(minArea));
        row.set("maxarea", new BigDecimal(maxArea));
        return row;
    }

    static FormView openBook() {
        return FormView.open("tcept_income_book");
    }

    static DynamicObject record(String key, String name) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(key);
        o.set("number", name);
        o.set("name", name);
        return o;
    }

    static DynamicObject save(DynamicObject o) {
        // Saves a one-element array and returns the first result, the stored object whose id
        // callers read.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }
}
