/*
 * Maps each built-in cost item constant to its number text, which getNumber returns.
 */
package kd.taxc.tcept.common.enums;

/**
 * Built-in level-1 cost items of tdm_costitem, by number. SJ is the item that
 * CostItemDataService.COSTITEM_NAME_SJ names.
 */
public enum BaseCostItemEnum {
    SJ("04"),
    ;

    private String number;

    BaseCostItemEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
