/*
 * Maps draft fields to step-form fields for each cost split step form. getAllConvertColumnByForm
 * returns one form's mappings in declaration order. A caller copies a direct field as is. For a
 * spread field, it reads or writes one form column per period, named by the prefix plus the period
 * suffix.
 */
package kd.taxc.tcept.common.constant;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Maps the entry fields of the cost split draft (tcept_cost_split_draft) to the entry fields of
 * the cost split step forms, grouped by form. A direct field is copied one to one; a spread field
 * is the prefix of one form column per period, the period suffix being appended to it.
 */
public enum CostSplitFieldMappingEnum {
    // 第一步：分期分摊比例（草稿 entryentity，按 period 分期）
    PERI_RAT_COSTITEM("tcept_cost_split_peri_rat", "costitem", "costitem", true),
    PERI_RAT_COSTSPLITMETHOD("tcept_cost_split_peri_rat", "costsplitmethod", "costsplitmethod", true),
    PERI_RAT_ROWID("tcept_cost_split_peri_rat", "rowid", "rowid", true),
    /**
     * Basenum and splitrate are spread, so each period has its own form column starting with
     * "basenum" or "splitrate". Costitem, method and rowid are copied once per row.
     */
    PERI_RAT_BASENUM("tcept_cost_split_peri_rat", "basenum", "basenum", false),
    PERI_RAT_SPLITRATE("tcept_cost_split_peri_rat", "splitrate", "splitrate", false),

    // 第二步：税费分摊税率（草稿 entryentity1，全部直接映射）
    TAXT_RAT_COSTITEM1("tcept_cost_split_taxt_rat", "costitem1", "costitem1", true),
    /**
     * Step two lists its five base number and rate columns one by one as direct fields, so no
     * period suffix is added.
     */
    TAXT_RAT_COSTSPLITMETHOD1("tcept_cost_split_taxt_rat", "costsplitmethod1", "costsplitmethod1", true),
    TAXT_RAT_CLEARTERM1("tcept_cost_split_taxt_rat", "clearterm1", "clearterm1", true),
    TAXT_RAT_BASENUM0("tcept_cost_split_taxt_rat", "basenum0", "basenum0", true),
    TAXT_RAT_BASENUM1("tcept_cost_split_taxt_rat", "basenum1", "basenum1", true),
    TAXT_RAT_BASENUM2("tcept_cost_split_taxt_rat", "basenum2", "basenum2", true),
    TAXT_RAT_BASENUM3("tcept_cost_split_taxt_rat", "basenum3", "basenum3", true),
    TAXT_RAT_BASENUM4("tcept_cost_split_taxt_rat", "basenum4", "basenum4", true),
    TAXT_RAT_SPLITRATE0("tcept_cost_split_taxt_rat", "splitrate0", "splitrate0", true),
    TAXT_RAT_SPLITRATE1("tcept_cost_split_taxt_rat", "splitrate1", "splitrate1", true),
    TAXT_RAT_SPLITRATE2("tcept_cost_split_taxt_rat", "splitrate2", "splitrate2", true),
    TAXT_RAT_SPLITRATE3("tcept_cost_split_taxt_rat", "splitrate3", "splitrate3", true),
    TAXT_RAT_SPLITRATE4("tcept_cost_split_taxt_rat", "splitrate4", "splitrate4", true),

    // 第三步：费用分类交集表（草稿 entryentity2，按 period2 分期）
    FQJ_COSTITEM("tcept_cost_split_table_fqj", "costitem", "costitem2", true),
    FQJ_ROWID("tcept_cost_split_table_fqj", "rowid", "rowid2", true),
    /**
     * The draft's hsje is spread over the form columns starting with "taxamount", one per period.
     */
    FQJ_TAXAMOUNT("tcept_cost_split_table_fqj", "taxamount", "hsje", false),
    FQJ_NOTAXAMOUNT("tcept_cost_split_table_fqj", "notaxamount", "bhsje", false),

    // 第三步：费用数额表（草稿 entryentity3，按 period3 分期）
    FSWYT_COSTITEM1("tcept_cost_split_table_fswyt", "costitem1", "costitem3", true),
    FSWYT_ROWID1("tcept_cost_split_table_fswyt", "rowid1", "rowid3", true),
    FSWYT_PTZZTAXAMOUNT("tcept_cost_split_table_fswyt", "ptzztaxamount", "ptzztaxamount", false),
    FSWYT_PTZZNOTAXAMOUNT("tcept_cost_split_table_fswyt", "ptzznotaxamount", "ptzznotaxamount", false),
    FSWYT_FPTZZTAXAMOUNT("tcept_cost_split_table_fswyt", "fptzztaxamount", "fptzztaxamount", false),
    FSWYT_FPTZZNOTAXAMOUNT("tcept_cost_split_table_fswyt", "fptzznotaxamount", "fptzznotaxamount", false),
    FSWYT_QTLXFCTAXAMOUNT("tcept_cost_split_table_fswyt", "qtlxfctaxamount", "qtlxfctaxamount", false),
    FSWYT_QTLXFCNOTAXAMOUNT("tcept_cost_split_table_fswyt", "qtlxfcnotaxamount", "qtlxfcnotaxamount", false),
    FSWYT_FQSYTTAXAMOUNT("tcept_cost_split_table_fswyt", "fqsyttaxamount", "fqsyttaxamount", false),
    FSWYT_FQSYTNOTAXAMOUNT("tcept_cost_split_table_fswyt", "fqsytnotaxamount", "fqsytnotaxamount", false),
    ;

    /**
     * This is the step form's key that groups the mappings, and it is compared in
     * getAllConvertColumnByForm.
     */
    private String form;
    /**
     * For a direct mapping, this is the whole form field key. For a spread mapping, it is the
     * start of each period column's key.
     */
    private String formFieldKeyPreffix;
    /**
     * This is the field key in the draft's entry.
     */
    private String billFieldKey;
    /**
     * True means a one-to-one copy. False means one form column per period.
     */
    private boolean directMap;

    CostSplitFieldMappingEnum(String form, String formFieldKeyPreffix, String billFieldKey, boolean directMap) {
        this.form = form;
        this.formFieldKeyPreffix = formFieldKeyPreffix;
        this.billFieldKey = billFieldKey;
        this.directMap = directMap;
    }

    public String getFormFieldKeyPreffix() {
        return formFieldKeyPreffix;
    }

    public String getBillFieldKey() {
        return billFieldKey;
    }

    public boolean isDirectMap() {
        return directMap;
    }

    /**
     * The mappings of one form group; empty for an unknown group.
     */
    public static List<CostSplitFieldMappingEnum> getAllConvertColumnByForm(String form) {
        // Since every constant has a non-null form, a null or unknown argument simply matches
        // nothing and gives an empty list.
        return Arrays.stream(CostSplitFieldMappingEnum.values()).filter(s -> s.form.equals(form)).collect(Collectors.toList());
    }
}
