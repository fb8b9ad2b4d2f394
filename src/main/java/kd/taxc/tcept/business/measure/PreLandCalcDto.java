/*
 * Holds the inputs of a pre-paid land VAT measurement: the org, project and scheme ids, the
 * version code and the clear period count. They are set once in the constructor and read only
 * through getters.
 */
package kd.taxc.tcept.business.measure;

/**
 * @description 预缴土增测算参数传输对象
 */
public class PreLandCalcDto {
    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 房产项目id
     */
    private Long projectId;
    /**
     * 方案id
     */
    private Long schemeId;
    /**
     * 业务版本
     */
    private String version;
    /**
     * 清算期数
     */
    private Integer maxClearperiod;

    public PreLandCalcDto(Long orgId, Long projectId, Long schemeId, String version, Integer maxClearperiod) {
        this.orgId = orgId;
        this.projectId = projectId;
        this.schemeId = schemeId;
        this.version = version;
        this.maxClearperiod = maxClearperiod;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Unboxes the stored Integer, so a count passed as null throws NullPointerException here.
     */
    public int getMaxClearperiod() {
        return maxClearperiod;
    }
}
