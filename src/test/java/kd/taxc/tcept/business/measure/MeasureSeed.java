/*
 * Builds the shared data for the measure tests: an org set as the request context's org, a project
 * group, a project with land value tax entries, a scheme with one version, pre-levy rates, an
 * income book and an income adjustment draft. Every record goes through SeedData's obj, fill and
 * save helpers. Papers built with paper() all carry billstatus "A" and VERSION, so services that
 * look them up by org, project, scheme and version find them. Callers add further papers with
 * paper() and row() before saving them.
 */
package kd.taxc.tcept.business.measure;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcept.SeedData;

/**
 * Seeds a project with two clear periods and two pre-levy stages, its scheme, the pre-levy rates,
 * an income book and an income adjustment draft, as the other modules and papers would leave them.
 */
public class MeasureSeed extends SeedData {
    /**
     * Equals the version code scheme() writes for scheme number "FA01", so papers and scheme
     * version agree.
     */
    public static final String VERSION = "FA01-0001";
    public long org;
    public long project;
    public long scheme;

    /**
     * The org is saved and set on RequestContext before anything else, so the records saved after
     * it are created under that org.
     */
    public static MeasureSeed seed() {
        MeasureSeed s = new MeasureSeed();
        s.org = save(obj("bos_org", "number", "ORG01", "name", "Org", "istaxpayer", true, "enable", "1"));
        RequestContext.get().setOrgId(s.org);
        long group = save(obj("bastax_projectgroup", "number", "001", "name", "Group"));
        // swyt "0" normal house in two stages, "3" non-normal house, "1" other types
        s.project = project(s.org, group, "P01", "1", "0", "2020-01-01", "0.02", "0", "2021-01-01", "0.03",
                "3", "2020-01-01", "0.04", "1", "2020-01-01", "0.05");
        s.scheme = scheme(s.org, s.project, "FA01", "02");
        DynamicObject rate = obj("tpo_tcvat_prerate", "number", "R1", "general", "1", "startdate", date("2020-01-01"));
        // Both rate entries share one subject and differ only in tax method, 3% for simple and 9%
        // for normal.
        row(rate, "entryentity", "subname", "销售自行开发房地产", "taxmethod", "simple", "prerate", "3%");
        row(rate, "entryentity", "subname", "销售自行开发房地产", "taxmethod", "normal", "prerate", "9%");
        save(rate);
        DynamicObject book = paper("tcept_income_book", "project", s);
        // Three untaxed goods values plus one marked "yes"; the liquidation test turns 109000,
        // 54500, 10900 and 218000 into 100000, 50000, 10000 and 200000 by dividing by 1.09.
        row(book, "entryentity", "clearperiod", "01", "taxstate", "normal_house", "whethertax", "no", "goodsvalue", dec("109000"));
        row(book, "entryentity", "clearperiod", "02", "taxstate", "normal_house", "whethertax", "no", "goodsvalue", dec("218000"));
        row(book, "entryentity", "clearperiod", "01", "taxstate", "un_normal_house", "whethertax", "no", "goodsvalue", dec("54500"));
        row(book, "entryentity", "clearperiod", "01", "taxstate", "un_calc_state", "whethertax", "yes", "goodsvalue", dec("10900"));
        save(book);
        DynamicObject adj = paper("tcept_inco_adj_draft", "houseproject", s);
        // Adds 10000 of revenue without VAT to period 01, type "01", on top of the income book.
        row(adj, "entryentity", "clearterm", "01", "taxtype", "01", "whethertax", "no", "taxgoodvalue", dec("10900"), "notaxrevenue", dec("10000"));
        save(adj);
        return s;
    }

    /** A project with pre-levy method "1", VAT rate 0.09, simple levy; entries are swyt, yxqq, yzl triples. */
    public static long project(long org, long group, String number, String swqsytfl, String... tdzzs) {
        DynamicObject p = obj("bastax_taxproject", "number", number, "name", number, "taxorg", org, "status", "C", "enable", "1",
                "group", group, "swqsytfl", swqsytfl, "syslzsl", dec("0.09"), "yzjsqdff", "1", "zsfs", "1");
        // Walks the varargs three at a time; a count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException at tdzzs[i + 1] or tdzzs[i + 2].
        for (int i = 0; i < tdzzs.length; i += 3) {
            row(p, "tdzzsentryentity", "swyt", tdzzs[i], "yxqq", date(tdzzs[i + 1]), "yzl", dec(tdzzs[i + 2]));
        }
        return save(p);
    }

    public static long scheme(long org, long project, String number, String clearperiod) {
        // The scheme is saved with status "C" and enable "1"; its single version code is number +
        // "-0001".
        DynamicObject scheme = obj("tcept_scheme", "number", number, "name", number, "org", org, "project", project,
                "clearperiod", clearperiod, "reshareofunclear", "not", "status", "C", "enable", "1");
        row(scheme, "entryentity", "versioncode", number + "-0001", "versionname", "V1");
        return save(scheme);
    }

    /**
     * projectField exists because papers name their project field differently: tcept_liquida_calc
     * and some drafts use "houseproject", the rest use "project".
     */
    public static DynamicObject paper(String key, String projectField, MeasureSeed s) {
        return obj(key, "billstatus", "A", "org", s.org, projectField, s.project, "scheme", s.scheme, "version", VERSION);
    }

    public static DynamicObject row(DynamicObject o, String entry, Object... kv) {
        // Adds a new entry row to the named collection of o and fills it from alternating
        // key/value arguments; the row is stored only when the parent is saved.
        DynamicObject r = o.getDynamicObjectCollection(entry).addNew();
        fill(r, kv);
        return r;
    }

    public static BigDecimal dec(String v) {
        // Parsed exactly from the string, so "0.09" keeps scale 2, unlike new BigDecimal(0.09).
        return new BigDecimal(v);
    }

    private static Date date(String v) {
        // java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and throws IllegalArgumentException
        // otherwise.
        return java.sql.Date.valueOf(v);
    }
}
