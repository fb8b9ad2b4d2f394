// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<String> fatalErrors = new ArrayList<>();

    public abstract void validate();

    /** Set by the operation before validate(). */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /**
     * dataEntity is ignored here, while the platform ties each error to that data entity.
     */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        fatalErrors.add(message);
    }

    public List<String> getFatalErrors() {
        return fatalErrors;
    }
}
