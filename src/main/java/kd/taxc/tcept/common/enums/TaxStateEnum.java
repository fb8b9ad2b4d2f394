/*
 * Defines the real-estate business types used in tax estimation, plus a subtotal entry, and builds
 * combo-box item lists from them. Each constant carries a code used as the usual item value, a
 * two-digit code used by the Qt variant, a column key and a localized name. The getTwoMethod,
 * getTwoMethodTwo and getThreeMethod methods return fixed subsets. getComboItem and getComboItemQt
 * always return all five entries and hide the ones that getEnumDisable picks from a type and a
 * subtotal flag.
 */
package kd.taxc.tcept.common.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxStateEnum {
    NORMAL_HOUSE("normal_house","01","entity2_ptzz_amount",
            new MultiLangEnumBridge("普通住宅", "TaxStateEnum_0", "taxc-tcept")),
    UN_NORMAL_HOUSE("un_normal_house","02","entity2_fptzz_amount",
            new MultiLangEnumBridge("非普通住宅", "TaxStateEnum_1", "taxc-tcept")),
    UN_HOUSE("un_house","03","entity2_qtlx_amount",
            new MultiLangEnumBridge("其他类型房地产", "TaxStateEnum_2", "taxc-tcept")),
    UN_CALC_STATE("un_calc_state","04","entity2_fqsyt_amount",
            new MultiLangEnumBridge("非清算业态", "TaxStateEnum_3", "taxc-tcept")),

    /**
     * The subtotal entry has no column key, and the list-building methods include it only when
     * their flag is true.
     */
    COUNT("count","99","",
            new MultiLangEnumBridge("小计", "TaxStateEnum_4", "taxc-tcept")),
            ;

    private String code;
    private String qtCode;
    private String columnCode;
    private MultiLangEnumBridge name;

    TaxStateEnum(String code, String qt , String columnCode, MultiLangEnumBridge name) {
        this.code = code;
        this.qtCode = qt;
        this.columnCode = columnCode;
        this.name = name;
    }

    public String getColumnCode() {
        return columnCode;
    }

    public String getQtCode() {
        return qtCode;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Leaves out UN_NORMAL_HOUSE; a true flag appends COUNT, giving four items instead of three.
     * Each item's value is the code, such as normal_house.
     */
    public static List<ComboItem> getTwoMethod(boolean flag){
        List<TaxStateEnum> result = flag ?  Lists.newArrayList(NORMAL_HOUSE,UN_HOUSE,UN_CALC_STATE,COUNT) :
                Lists.newArrayList(NORMAL_HOUSE,UN_HOUSE,UN_CALC_STATE);
        return result.stream().map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()),s.getCode()))
                .collect(Collectors.toList());
    }
    /**
     * Same as getTwoMethod, but it leaves out UN_HOUSE instead of UN_NORMAL_HOUSE.
     */
    public static List<ComboItem> getTwoMethodTwo(boolean flag){
        List<TaxStateEnum> result = flag ?   Lists.newArrayList(NORMAL_HOUSE,UN_NORMAL_HOUSE,UN_CALC_STATE,COUNT) :
                Lists.newArrayList(NORMAL_HOUSE,UN_NORMAL_HOUSE,UN_CALC_STATE);
        return result.stream().map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()),s.getCode())).collect(Collectors.toList());
    }
    /**
     * Includes all four business types, so a true flag yields five items.
     */
    public static List<ComboItem> getThreeMethod(boolean flag){
        List<TaxStateEnum> result = flag ?    Lists.newArrayList(NORMAL_HOUSE,UN_NORMAL_HOUSE,UN_HOUSE,UN_CALC_STATE,COUNT) :
                Lists.newArrayList(NORMAL_HOUSE,UN_NORMAL_HOUSE,UN_HOUSE,UN_CALC_STATE);
        return result.stream().map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()),s.getCode())).collect(Collectors.toList());
    }

    /**
     * Returns the localized name of the first constant whose code equals the argument. When
     * nothing matches, including for a null code, it returns an empty string.
     */
    public static String getName(String code) {
        return Arrays.stream(TaxStateEnum.values()).filter(s -> s.getCode().equals(code)).map(s -> s.getName().loadKDString())
                .findFirst().orElseGet(() -> "");
    }
    /**
     * Unlike the subset methods, every constant yields an item, so the list always has five
     * entries in a fixed order. Excluded entries are disabled and hidden rather than removed.
     */
    public static List<ComboItem> getComboItem(String type,boolean flag){
        Set<TaxStateEnum> enumDisable = getEnumDisable(type,flag);
        List<ComboItem> result = new ArrayList<>(4);
        List<TaxStateEnum> taxStateEnums = Lists.newArrayList(NORMAL_HOUSE,UN_NORMAL_HOUSE,UN_HOUSE,UN_CALC_STATE,COUNT);
        for (TaxStateEnum s : taxStateEnums) {
            ComboItem comboItem = new ComboItem(new LocaleString(s.getName().loadKDString()), s.getCode());
            if(enumDisable.contains(s)){
                comboItem.setDisable(true);
                comboItem.setItemVisible(false);
            }
            result.add(comboItem);
        }
        return result;
    }
    public static List<ComboItem> getComboItemQt(String type,boolean flag){
        Set<TaxStateEnum> enumDisable = getEnumDisable(type,flag);
        List<ComboItem> result = new ArrayList<>(4);
        List<TaxStateEnum> taxStateEnums = Lists.newArrayList(NORMAL_HOUSE,UN_NORMAL_HOUSE,UN_HOUSE,UN_CALC_STATE,COUNT);
        for (TaxStateEnum s : taxStateEnums) {
            // Uses the two-digit code as the item value, so un_house appears as 03 and the
            // subtotal as 99.
            ComboItem comboItem = new ComboItem(new LocaleString(s.getName().loadKDString()), s.getQtCode());
            if(enumDisable.contains(s)){
                comboItem.setDisable(true);
                comboItem.setItemVisible(false);
            }
            result.add(comboItem);
        }
        return result;
    }

    /**
     * With type 0 and flag false the set holds COUNT and UN_NORMAL_HOUSE, leaving the same visible
     * items as getTwoMethod(false). Type 2 hides UN_HOUSE, as getTwoMethodTwo does. Any other
     * type, including null, hides only COUNT, and only when the flag is false.
     */
    public static Set<TaxStateEnum> getEnumDisable(String type,boolean flag) {
        Set<TaxStateEnum> set = new HashSet<>();
        if(!flag){
            set.add(COUNT);
        }
        if("0".equals(type)){
            set.add(UN_NORMAL_HOUSE);
        }else if("2".equals(type)){
            set.add(UN_HOUSE);
        }
        return set;
    }
}
