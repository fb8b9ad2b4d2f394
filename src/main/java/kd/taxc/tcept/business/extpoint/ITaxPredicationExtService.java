package kd.taxc.tcept.business.extpoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkPublic;

/**
 * Every method has a default, so a plugin overrides only what it needs.
 */
@SdkPublic(scriptName = "税务测算公共扩展服务")
public interface ITaxPredicationExtService {

    /**
     * 默认成本层级
     */
    int DEFAULT_LEVEL = 3;


    /**
     * 是否需要订阅独立土增土地增值公式清算-计算土增行次
     * @return
     */
    public default Boolean isNeedDjdjmethodRow(){
        return Boolean.FALSE;
    }

    /**
     * 来源单据可扫描的最大成本层级
     * @return
     */
    @Deprecated
    public default int getMaxCostLevel(){
        return DEFAULT_LEVEL;
    }

    /**
     * 是否有变更成本项目
     * @param org
     * @param project
     * @param scheme
     * @param version
     * @param billnumber
     * @param sourceEntityNumber
     * @param targetEntry
     * @return
     */
    public default boolean isChangedCostItem(Long org, Long project, Long scheme, String version, String billnumber, String sourceEntityNumber,DynamicObjectCollection targetEntry) {
        // The default reports a change, so callers treat cost items as changed unless a plugin
        // says otherwise.
        return true;
    }
    public default Map<String,String>  getSchemeRefRangeMap(){
        // An empty map adds no entries when TaxPredicationService merges it over its built-in
        // scheme ranges.
        return new HashMap<>();
    }
}
