package kd.taxc.tcept.business.extpoint;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * Extension point of the pre-paid land VAT measurement, registered under
 * TAXC_TCEPT_PRE_LAND_MEASURE_SERVICE. DefaultPreLandMeasureImpl answers when nothing is registered.
 */
@SdkPublic(scriptName = "预缴土增值税测算扩展服务")
public interface IPreLandMeasureService {

    /**
     * 获取扩展的销售状态分组字段
     * @return extra field names of the project's stage rows that group the rows together with the
     * tax state; each one must also be a field of the measurement entry
     */
    public List<String> getSaleStateColumns();
}
