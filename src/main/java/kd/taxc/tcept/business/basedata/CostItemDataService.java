package kd.taxc.tcept.business.basedata;

/**
 * Names of the level-1 cost items whose amounts fill the header totals of the cost split draft.
 * They must equal the names of those items in tdm_costitem.
 */
public class CostItemDataService {

    /**
     * 房地产开发成本
     */
    public static final String COSTITEM_NAME_FDCKFCB = "房地产开发成本";
    /**
     * 房地产开发费用
     */
    public static final String COSTITEM_NAME_FDCKFFY = "房地产开发费用";
    /**
     * 税金
     */
    public static final String COSTITEM_NAME_SJ = "税金";
    /**
     * 土地成本
     */
    public static final String COSTITEM_NAME_TDCB = "土地成本";
}
