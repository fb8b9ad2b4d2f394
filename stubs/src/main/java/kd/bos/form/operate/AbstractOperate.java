// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private String operateKey;
    private String operateType;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation type of the metadata (save, delete, submit, newentry, donothing ...). */
    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
