/*
 * Routes the desk's bill operations on a paper through the platform operation service under the
 * bill number that the implementing service gives. operateBill loads the stored bill, runs the
 * named operation on it, and turns the operation result into the desk's result map. Implementers
 * only need getBillNumber for these defaults to work.
 */
package kd.taxc.tcept.business.draft;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;

/**
 * Base of the built-in desk services. The bill operations the desk runs on a paper (delete,
 * submit, unsubmit, audit, unaudit) go through the bill's own operation, so its op plug-ins and
 * validators apply.
 */
public interface AbstractDeskMeasureService extends IDeskMeasureService {

    @Override
    public default Map<String, Object> delete(Long billpk) {
        return operateBill("delete", billpk);
    }

    @Override
    public default Map<String, Object> submit(Long billpk) {
        return operateBill("submit", billpk);
    }

    @Override
    public default Map<String, Object> unsubmit(Long billpk) {
        return operateBill("unsubmit", billpk);
    }

    @Override
    public default Map<String, Object> audit(Long billpk) {
        return operateBill("audit", billpk);
    }

    @Override
    public default Map<String, Object> unaudit(Long billpk) {
        return operateBill("unaudit", billpk);
    }

    /**
     * Runs the bill's own operation of that key on the stored paper.
     */
    default Map<String, Object> operateBill(String operateKey, Long billpk) {
        // The paper is loaded fresh by its key from the entity named by getBillNumber, so the
        // operation sees the stored state rather than any form data.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billpk, getBillNumber());
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getBillNumber(), new DynamicObject[]{bill}, OperateOption.create());
        // The loaded bill is passed along so that a failure message can name its bill number.
        return getResultMapFormOpRe(bill, result);
    }

    /**
     * Turns an operation result into the desk's result map. On failure the message is the
     * result's failure text, and data is shown as "display name：【billno】message".
     *
     * @param data the bill operated on, or null
     * @param result
     * @return
     */
    static Map<String, Object> getResultMapFormOpRe(DynamicObject data, OperationResult result) {
        boolean success = result.isSuccess();
        // Success maps to code "0" with no message. Failure maps to "-1" and carries the
        // operation's message.
        return IDeskMeasureService.createReturnResultObject(success, success ? "0" : "-1",
                success ? null : result.getMessage(), data);
    }
}
