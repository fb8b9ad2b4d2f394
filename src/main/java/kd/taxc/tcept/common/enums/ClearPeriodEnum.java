/*
 * Ten fixed periods, each with a two-digit code, an integer order and a localized name. Lookups by
 * code or by order scan values() and return null when nothing matches. getClearPeriods turns the
 * first n periods into combo items whose value is the code, and getClearPeriodsWithCount adds the
 * total item after them. Because values() follows declaration order, both lists always come out in
 * ascending period order.
 */
package kd.taxc.tcept.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * Clearing periods of a scheme. The code is the two-digit order ("01".."10"); "00" is the total
 * row and is not a period.
 */
public enum ClearPeriodEnum {
    ONE("01", 1, new MultiLangEnumBridge("第一期", "ClearPeriodEnum_0", "taxc-tcept")),
    TWO("02", 2, new MultiLangEnumBridge("第二期", "ClearPeriodEnum_1", "taxc-tcept")),
    THREE("03", 3, new MultiLangEnumBridge("第三期", "ClearPeriodEnum_2", "taxc-tcept")),
    FOUR("04", 4, new MultiLangEnumBridge("第四期", "ClearPeriodEnum_3", "taxc-tcept")),
    FIVE("05", 5, new MultiLangEnumBridge("第五期", "ClearPeriodEnum_4", "taxc-tcept")),
    SIX("06", 6, new MultiLangEnumBridge("第六期", "ClearPeriodEnum_5", "taxc-tcept")),
    SEVEN("07", 7, new MultiLangEnumBridge("第七期", "ClearPeriodEnum_6", "taxc-tcept")),
    EIGHT("08", 8, new MultiLangEnumBridge("第八期", "ClearPeriodEnum_7", "taxc-tcept")),
    NINE("09", 9, new MultiLangEnumBridge("第九期", "ClearPeriodEnum_8", "taxc-tcept")),
    TEN("10", 10, new MultiLangEnumBridge("第十期", "ClearPeriodEnum_9", "taxc-tcept")),
    ;

    /**
     * Value of the total item that getClearPeriodsWithCount appends after the periods.
     */
    private static final String COUNT = "count";
    private static final MultiLangEnumBridge COUNT_NAME = new MultiLangEnumBridge("合计", "ClearPeriodEnum_10", "taxc-tcept");

    private String code;
    private Integer order;
    private MultiLangEnumBridge name;

    ClearPeriodEnum(String code, Integer order, MultiLangEnumBridge name) {
        this.code = code;
        this.order = order;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public Integer getOrder() {
        return order;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Returns null for a null or unknown code, "00" included.
     */
    public static ClearPeriodEnum getByCode(String code) {
        // The constant's code is on the left of equals, so a null code matches nothing instead of
        // throwing.
        return Arrays.stream(ClearPeriodEnum.values()).filter(s -> s.getCode().equals(code)).findFirst().orElse(null);
    }

    /**
     * Returns null outside 1..10.
     */
    public static ClearPeriodEnum getByOrder(int order) {
        // getOrder returns an Integer, and comparing it with the int parameter unboxes it, so the
        // test is by value.
        return Arrays.stream(ClearPeriodEnum.values()).filter(s -> s.getOrder() == order).findFirst().orElse(null);
    }

    public static Map<Integer, ClearPeriodEnum> getOrderMap() {
        // Insertion follows values(), so iterating the map gives orders 1 to 10 in turn.
        Map<Integer, ClearPeriodEnum> map = new LinkedHashMap<>(16);
        for (ClearPeriodEnum s : ClearPeriodEnum.values()) {
            map.put(s.getOrder(), s);
        }
        return map;
    }

    /**
     * One item per period 1..n, ascending; empty for n <= 0.
     */
    public static List<ComboItem> getClearPeriods(int n) {
        List<ComboItem> result = new ArrayList<>(10);
        for (ClearPeriodEnum s : ClearPeriodEnum.values()) {
            // Example: n = 3 keeps ONE, TWO and THREE. n = 12 keeps all ten, since no period has
            // an order above 10.
            if (s.getOrder() <= n) {
                // The label is loaded in the current language on every call. The item value is the
                // code, for example "02" for the second period.
                result.add(new ComboItem(new LocaleString(s.getName().loadKDString()), s.getCode()));
            }
        }
        return result;
    }

    /**
     * The items of getClearPeriods, then the total item "count" last.
     */
    public static List<ComboItem> getClearPeriodsWithCount(int n) {
        List<ComboItem> result = getClearPeriods(n);
        // getClearPeriods builds a new list on each call, so this add touches no shared list. For
        // n = 2 the item values are "01", "02", "count".
        result.add(new ComboItem(new LocaleString(COUNT_NAME.loadKDString()), COUNT));
        return result;
    }
}
