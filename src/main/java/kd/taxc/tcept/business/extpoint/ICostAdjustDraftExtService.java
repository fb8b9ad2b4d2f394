package kd.taxc.tcept.business.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkPublic;

/**
 * Extension point of the cost adjustment draft, registered under
 * TAXC_TCEPT_COST_ADJ_DRAFT_EXTPLUGIN. Every method has a default, so a plugin overrides only what
 * it needs.
 */
@SdkPublic(scriptName = "成本调整底稿扩展服务")
public interface ICostAdjustDraftExtService {

    /**
     * 视同销售调整数据扩展，可在原列表上增改行
     * @param org
     * @param project
     * @param scheme
     * @param stxstz rows keyed costadtype, clearterm, costitem, sgtzzhsje, sgtzzbhsje; every row
     *               must keep a costitem
     */
    public default void calcStxsTz(Long org, Long project, Long scheme, List<Map<String, Object>> stxstz) {
    }

    /**
     * 视同销售调整数据写入分录行前的扩展
     * @param row
     * @param map
     */
    public default void setStxsTzFieldDataToDynamic(DynamicObject row, Map<String, Object> map) {
    }

    /**
     * 视同销售调整分录行写回数据行后的扩展
     * @param row
     * @param map
     */
    public default void setStxsTzFieldDataToMap(DynamicObject row, Map<String, Object> map) {
    }

    /**
     * 视同销售调整数据写入界面模型前的扩展
     * @param model
     * @param map
     * @param rowIndex
     */
    public default void setStxsTzFieldDataToModel(IDataModel model, Map<String, Object> map, int rowIndex) {
    }
}
