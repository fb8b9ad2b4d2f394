/*
 * Carries the inputs for a cost deduction split: organization, house project and scheme ids,
 * business version, number of clearance periods and an optional swqsytfl string. It only holds
 * values behind getters and setters; nothing is checked or derived here.
 */
package kd.taxc.tcept.business.draft;

/**
 * @description 成本扣除分摊参数传输对象
 */
public class CostSplitParamsDto {
    /**
     * 组织id
     */
    private Long org;
    /**
     * 房产项目id
     */
    private Long project;
    /**
     * 方案id
     */
    private Long scheme;
    /**
     * 业务版本
     */
    private String version;

    //清算期数
    private int clearperiod;

    /**
     * Only the six-argument constructor or setSwqsytfl fills this field; otherwise it stays null.
     */
    private String swqsytfl;


    /**
     * Leaves swqsytfl null; use the six-argument form or setSwqsytfl when that value is needed.
     */
    public CostSplitParamsDto(Long org, Long project, Long scheme, String version, int clearperiod) {
        this.clearperiod = clearperiod;
        this.org = org;
        this.project = project;
        this.scheme = scheme;
        this.version = version;
    }

    public CostSplitParamsDto(Long org, Long project, Long scheme, String version, int clearperiod, String swqsytfl) {
        this.clearperiod = clearperiod;
        this.org = org;
        this.project = project;
        this.scheme = scheme;
        this.version = version;
        this.swqsytfl = swqsytfl;
    }

    /**
     * Leaves the ids, version and swqsytfl null and clearperiod at 0, so callers must set them
     * through the setters before use.
     */
    public CostSplitParamsDto() {
    }

    public String getSwqsytfl() {
        return swqsytfl;
    }

    public void setSwqsytfl(String swqsytfl) {
        this.swqsytfl = swqsytfl;
    }

    public int getClearperiod() {
        return clearperiod;
    }

    public void setClearperiod(int clearperiod) {
        this.clearperiod = clearperiod;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getProject() {
        return project;
    }

    public void setProject(Long project) {
        this.project = project;
    }

    public Long getScheme() {
        return scheme;
    }

    public void setScheme(Long scheme) {
        this.scheme = scheme;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
