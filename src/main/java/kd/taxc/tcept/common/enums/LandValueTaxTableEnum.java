/*
 * Each constant pairs a row number with a calc order, a localized row name and an optional header
 * key. A caller can group rows by calc order so that every row is filled only after the rows it
 * may read. getListShowEnums picks the six rows that carry a header key.
 */
package kd.taxc.tcept.common.enums;

import java.util.List;

import com.google.common.collect.Lists;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * Rows 1..20 of the land VAT liquidation trial table. Rows with calc order 1 take outside data;
 * every other row is computed from rows with a lower calc order. listShowKey is the header field
 * of tcept_liquida_calc that receives the row total, or null when the row has none.
 */
public enum LandValueTaxTableEnum {
    /**
     * Calc order 2, so this row is computed only once the order-1 rows are filled. Its total goes
     * to incometotal.
     */
    ROW_1(1, 2, new MultiLangEnumBridge("转让房地产收入总额", "LandValueTaxTableEnum_0", "taxc-tcept"), "incometotal"),
    ROW_2(2, 1, new MultiLangEnumBridge("销售收入", "LandValueTaxTableEnum_1", "taxc-tcept"), null),
    ROW_3(3, 1, new MultiLangEnumBridge("其他调整收入", "LandValueTaxTableEnum_2", "taxc-tcept"), null),
    /**
     * Calc order 3, so this row may read rows of order 1 and 2, but not row 14, which has order 4.
     */
    ROW_4(4, 3, new MultiLangEnumBridge("扣除项目金额合计", "LandValueTaxTableEnum_3", "taxc-tcept"), "deducttotal"),
    ROW_5(5, 2, new MultiLangEnumBridge("取得土地使用权所支付的金额", "LandValueTaxTableEnum_4", "taxc-tcept"), null),
    ROW_6(6, 1, new MultiLangEnumBridge("土地成本", "LandValueTaxTableEnum_5", "taxc-tcept"), null),
    ROW_7(7, 1, new MultiLangEnumBridge("其他调整土地成本", "LandValueTaxTableEnum_6", "taxc-tcept"), null),
    ROW_8(8, 1, new MultiLangEnumBridge("房地产开发成本", "LandValueTaxTableEnum_7", "taxc-tcept"), null),
    ROW_9(9, 2, new MultiLangEnumBridge("房地产开发费用", "LandValueTaxTableEnum_8", "taxc-tcept"), null),
    ROW_10(10, 1, new MultiLangEnumBridge("财务费用", "LandValueTaxTableEnum_9", "taxc-tcept"), null),
    ROW_11(11, 1, new MultiLangEnumBridge("其他房地产开发费用", "LandValueTaxTableEnum_10", "taxc-tcept"), null),
    ROW_12(12, 1, new MultiLangEnumBridge("与转让房地产有关的税金", "LandValueTaxTableEnum_11", "taxc-tcept"), null),
    ROW_13(13, 1, new MultiLangEnumBridge("其他扣除项目", "LandValueTaxTableEnum_12", "taxc-tcept"), null),
    ROW_14(14, 4, new MultiLangEnumBridge("增值额", "LandValueTaxTableEnum_13", "taxc-tcept"), "addedvalue"),
    ROW_15(15, 5, new MultiLangEnumBridge("增值额与扣除项目金额之比", "LandValueTaxTableEnum_14", "taxc-tcept"), null),
    /**
     * Rows 16 and 17 share calc order 6, so neither may read the other.
     */
    ROW_16(16, 6, new MultiLangEnumBridge("适用税率", "LandValueTaxTableEnum_15", "taxc-tcept"), null),
    ROW_17(17, 6, new MultiLangEnumBridge("速算扣除系数", "LandValueTaxTableEnum_16", "taxc-tcept"), null),
    ROW_18(18, 7, new MultiLangEnumBridge("应缴土地增值税税额", "LandValueTaxTableEnum_17", "taxc-tcept"), "taxamount"),
    /**
     * Calc order 1 like the input rows, so it takes outside data, yet it still has a header key,
     * prepaidtax.
     */
    ROW_19(19, 1, new MultiLangEnumBridge("已预缴土地增值税", "LandValueTaxTableEnum_18", "taxc-tcept"), "prepaidtax"),
    /**
     * Highest calc order, 8, so this row is computed last, after row 18 (order 7).
     */
    ROW_20(20, 8, new MultiLangEnumBridge("应补（退）土地增值税税额", "LandValueTaxTableEnum_19", "taxc-tcept"), "payabletax"),
    ;

    private int rowNo;
    private int calcOrder;
    private MultiLangEnumBridge rowName;
    private String listShowKey;

    LandValueTaxTableEnum(int rowNo, int calcOrder, MultiLangEnumBridge rowName, String listShowKey) {
        this.rowNo = rowNo;
        this.calcOrder = calcOrder;
        this.rowName = rowName;
        this.listShowKey = listShowKey;
    }

    public int getRowNo() {
        return rowNo;
    }

    public int getCalcOrder() {
        return calcOrder;
    }

    public String getRowName() {
        // Loads the text in the current language on each call instead of keeping it.
        return rowName.loadKDString();
    }

    public String getListShowKey() {
        return listShowKey;
    }

    /**
     * The rows whose total is shown on the header (and so in the list).
     */
    public static List<LandValueTaxTableEnum> getListShowEnums() {
        List<LandValueTaxTableEnum> result = Lists.newArrayList();
        for (LandValueTaxTableEnum s : LandValueTaxTableEnum.values()) {
            // Filters by the key alone. Iterating values() keeps the result in row order: 1, 4,
            // 14, 18, 19, 20.
            if (s.getListShowKey() != null) {
                result.add(s);
            }
        }
        return result;
    }
}
