/*
 * Reads scheme headers, version rows and split rates of tcept_scheme through plain queries, and
 * writes the desk data that belongs to each version. syncCreateBill walks every version row of the
 * given schemes, checks which project desk and bill records are already stored for it, and gathers
 * only the missing ones into one save at the end. createVersionAndSyncData appends a numbered
 * version row, saves the scheme, and then hands the saved scheme to syncCreateBill. The static
 * readers share no state, and a null or 0 scheme id makes the header readers return null or their
 * default without querying.
 */
package kd.taxc.tcept.business.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;
import kd.taxc.tcept.business.statistics.DeskService;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;

/**
 * Reads the measurement scheme (tcept_scheme) and creates the desk data of its versions: one
 * project desk per version and one bill record per bill type of the control range.
 */
public class SchemaDataService {
    private static final Log LOGGER = LogFactory.getLog(SchemaDataService.class);

    private static final String TCEPT_SCHEME = "tcept_scheme";

    /**
     * Captures the run of digits at the very end of a text, such as 12 in "V12" or 0009 in
     * "FA01-0009". New version codes and names are numbered from it.
     */
    private static final Pattern TAIL_NUMBER = Pattern.compile("(\\d+)$");

    /**
     * 清算分期数，方案不存在或未设置时为0
     */
    public static int querySchemeClearperiod(Long schemeId) {
        DynamicObject scheme = queryScheme(schemeId);
        // The clear period code is the period count as text, e.g. "03" is three periods.
        if (scheme == null || StringUtil.isBlank(scheme.getString("clearperiod"))) {
            return 0;
        }
        // Integer.parseInt drops the leading zeros, and a code that is not a whole number throws
        // NumberFormatException.
        return Integer.parseInt(scheme.getString("clearperiod"));
    }

    /**
     * The org and the project are ignored here, because the scheme id alone decides the result.
     */
    public static int querySchemeClearperiod(Long orgId, Long projectId, Long schemeId) {
        return querySchemeClearperiod(schemeId);
    }

    /**
     * 组织和项目下最新的方案，没有时为null
     */
    public static Long queryLastScheme(Long orgId, Long projectId) {
        // Without a project, no default scheme is looked up at all.
        if (projectId == null) {
            return null;
        }
        return new IncomeDraftService().getDefaultScheme(orgId, projectId);
    }

    /**
     * The full scheme with its version rows in entry order.
     */
    public static DynamicObject querySchemeSingle(Long schemeId) {
        // Loads the full entity with its entryentity rows, which syncCreateBill iterates. The
        // header readers use lighter queries instead.
        return BusinessDataServiceHelper.loadSingle(schemeId, TCEPT_SCHEME);
    }

    /**
     * The header of the scheme, or null for an unknown id.
     */
    public static DynamicObject queryScheme(Long schemeId) {
        // An id of 0 is treated like null, so an unsaved scheme gives null without a query.
        if (schemeId == null || schemeId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(TCEPT_SCHEME,
                "id,number,name,org,project,clearperiod,sameclearofcost,deductbycost,reshareofunclear",
                new QFilter("id", QCP.equals, schemeId).toArray());
    }

    /**
     * 方案可用的最大成本科目层级
     */
    @SuppressWarnings("deprecation")
    public static int querySchemeCostItemLevel(Long schemeId) {
        // The scheme holds no level of its own, so the common extension's level applies (3 when
        // no plugin is registered).
        return TaxPredicationService.getInstance().getMaxCostLevel();
    }

    /**
     * 版本的成本数据源版本
     */
    public static Long queryVersionEntryCostVer(Long schemeId, String versionCode) {
        return queryVersionEntryVer(schemeId, versionCode, "costver");
    }

    /**
     * 版本的收入数据源版本
     */
    public static Long queryVersionEntryIncomeVer(Long schemeId, String versionCode) {
        return queryVersionEntryVer(schemeId, versionCode, "incomever");
    }

    /**
     * The version's data source version in field verField, null when unset.
     */
    private static Long queryVersionEntryVer(Long schemeId, String versionCode, String verField) {
        DynamicObject version = queryVersionEntry(schemeId, versionCode);
        // A stored 0 counts as unset, so callers get null rather than a zero version id.
        if (version == null || version.getLong(verField) == 0L) {
            return null;
        }
        return version.getLong(verField);
    }

    /**
     * 版本名称，版本不存在时为null
     */
    public static String queryVersionName(Long schemeId, String versionCode) {
        DynamicObject version = queryVersionEntry(schemeId, versionCode);
        return version == null ? null : version.getString("versionname");
    }

    private static DynamicObject queryVersionEntry(Long schemeId, String versionCode) {
        // Filtering on the entry's version code makes queryOne return that version row's columns,
        // and null when no row matches.
        QFilter idFilter = new QFilter("id", QCP.equals, schemeId);
        QFilter versionCodeFilter = new QFilter("entryentity.versioncode", QCP.equals, versionCode);
        return QueryServiceHelper.queryOne(TCEPT_SCHEME,
                "entryentity.versionname versionname,entryentity.costver costver,entryentity.incomever incomever",
                new QFilter[]{idFilter, versionCodeFilter});
    }

    /**
     * 所有方案的版本名称，key为方案id加版本号
     */
    public static Map<String, String> queryVersionNameMap() {
        // The empty filter array reads every scheme, one row per version row.
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_SCHEME,
                "id,entryentity.versioncode versioncode,entryentity.versionname versionname", new QFilter[0]);
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : query) {
            // The key is the id text followed by the code, e.g. 1001 and "FA01-0001" give
            // "1001FA01-0001". A repeated key keeps the last name read.
            map.put(String.valueOf(row.getLong("id")) + row.getString("versioncode"), row.getString("versionname"));
        }
        return map;
    }

    /**
     * 清算分期下拉项，n不大于0时为空
     */
    public static List<ComboItem> getItemsByClearPeriod(int clearperiod) {
        return ClearPeriodEnum.getClearPeriods(clearperiod);
    }

    /**
     * 非清算业态二次分摊方法：income、area、other、not
     */
    public static String getReshareofunclear(Long schemeId) {
        DynamicObject scheme = queryScheme(schemeId);
        return scheme == null ? null : scheme.getString("reshareofunclear");
    }

    /**
     * 二次分摊比例，key为税务业态
     */
    public static Map<String, BigDecimal> getSplitRadioMap(Long schemeId) {
        // Gives one row per entryentity1 row of the scheme.
        DynamicObjectCollection query = QueryServiceHelper.query(TCEPT_SCHEME,
                "entryentity1.taxstate taxstate,entryentity1.splitrate splitrate",
                new QFilter("id", QCP.equals, schemeId).toArray());
        Map<String, BigDecimal> map = new HashMap<>();
        for (DynamicObject row : query) {
            // Rows with a blank tax state are skipped. When a tax state appears twice, the later
            // row's rate replaces the earlier one.
            if (StringUtil.isNotEmpty(row.getString("taxstate"))) {
                map.put(row.getString("taxstate"), row.getBigDecimal("splitrate"));
            }
        }
        return map;
    }

    /**
     * Creates the missing desk data of every version of the schemes: a project desk per version,
     * and a bill record per bill type of the control range. Existing rows are kept, so running it
     * again creates nothing twice. It saves directly and never runs the scheme's save operation.
     */
    public void syncCreateBill(DynamicObject[] schemes) {
        // The control range is read once and reused for every version of every scheme.
        List<DynamicObject> controlRange = new DeskService().getControlRange();
        // Desks and records of all schemes collect here and go into a single save call.
        List<DynamicObject> newRows = new ArrayList<>();
        for (DynamicObject scheme : schemes) {
            long schemeId = scheme.getLong("id");
            DynamicObject org = scheme.getDynamicObject("org");
            DynamicObject project = scheme.getDynamicObject("project");
            for (DynamicObject version : scheme.getDynamicObjectCollection("entryentity")) {
                String versioncode = version.getString("versioncode");
                // The desk of a version is matched by scheme and by billno, which holds the
                // version code. Only stored rows are seen, not rows added earlier in this loop.
                boolean existDesk = QueryServiceHelper.exists(DeskService.TCEPT_PROJECT_DESK, new QFilter[]{
                        new QFilter("scheme", QCP.equals, schemeId),
                        new QFilter("billno", QCP.equals, versioncode)});
                if (!existDesk) {
                    DynamicObject desk = BusinessDataServiceHelper.newDynamicObject(DeskService.TCEPT_PROJECT_DESK);
                    desk.set("billno", versioncode);
                    desk.set("versionname", version.getString("versionname"));
                    desk.set("org", org);
                    desk.set("project", project);
                    desk.set("scheme", scheme);
                    desk.set("billstatus", "A");
                    newRows.add(desk);
                }
                // Only billmetanumber is needed, to know which bill types of this version already
                // have a record.
                DynamicObjectCollection records = QueryServiceHelper.query(DeskService.TCEPT_DESK_BILL_RECORD, "billmetanumber",
                        new QFilter[]{
                                new QFilter("org", QCP.equals, scheme.getLong("org.id")),
                                new QFilter("project", QCP.equals, scheme.getLong("project.id")),
                                new QFilter("scheme", QCP.equals, schemeId),
                                new QFilter("version", QCP.equals, versioncode)});
                // The set starts with the stored bill types, so add returns true only for a type
                // that still needs a record.
                Set<String> billmetanumbers = records.stream().map(a -> a.getString("billmetanumber")).collect(Collectors.toCollection(HashSet::new));
                for (DynamicObject range : controlRange) {
                    String billmetanumber = range.getString("number");
                    // A bill type listed twice in the control range gets one record.
                    if (billmetanumbers.add(billmetanumber)) {
                        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(DeskService.TCEPT_DESK_BILL_RECORD);
                        record.set("org", org);
                        record.set("project", project);
                        record.set("scheme", scheme);
                        record.set("version", versioncode);
                        record.set("billmetanumber", billmetanumber);
                        // controlseq copies the range row's seq, keeping the control range's order
                        // on the record.
                        record.set("controlseq", range.getInt("seq"));
                        record.set("createstatus", "wbz");
                        newRows.add(record);
                    }
                }
            }
        }
        LOGGER.info("SchemaDataService-syncCreateBill 新增工作台数据：{}", newRows.size());
        // When nothing is missing, no save is made.
        if (!newRows.isEmpty()) {
            SaveServiceHelper.save(newRows.toArray(new DynamicObject[newRows.size()]));
        }
    }

    /**
     * Adds a version to the scheme, numbered after its highest version code the way a new version
     * row is numbered on the scheme form, creates its desk data and returns the new version code.
     */
    public String createVersionAndSyncData(long schemeId, String versionName) {
        // The full scheme is loaded because a row is appended to its entries and the whole scheme
        // is saved.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, TCEPT_SCHEME);
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        // These starting values of 1 apply when the scheme has no version yet, giving code "-0001"
        // after the scheme number and name "V1".
        int newCodeNum = 1;
        int newNameNum = 1;
        if (!entryentity.isEmpty()) {
            // The comparison is on strings. Because codes are padded to four digits, "FA01-0010"
            // sorts after "FA01-0009" as its number does.
            DynamicObject maxObj = entryentity.stream()
                    .max(Comparator.comparing((DynamicObject s) -> s.getString("versioncode"))).get();
            newCodeNum = getTailNumber(maxObj.getString("versioncode")) + 1;
            // The name number is taken from the row holding the highest code, not from the highest
            // name.
            newNameNum = getTailNumber(maxObj.getString("versionname")) + 1;
        }
        // Example: highest row "FA01-0009"/"V9" gives "FA01-0010"/"V10".
        String newversion = String.format("%1$s-%2$04d", scheme.getString("number"), newCodeNum);
        DynamicObject newEntry = entryentity.addNew();
        newEntry.set("versioncode", newversion);
        newEntry.set("versionname", "V" + newNameNum);
        // Syncing runs on the saved scheme, so the desk data refers to a stored scheme that
        // already has the new version row.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{scheme});
        syncCreateBill(new DynamicObject[]{(DynamicObject) save[0]});
        return newversion;
    }

    private static int getTailNumber(String text) {
        // A null text is matched as an empty one.
        Matcher matcher = TAIL_NUMBER.matcher(text == null ? "" : text);
        // A text with no trailing digits gives 0, so the next number becomes 1. For example, "V"
        // becomes "V1".
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
