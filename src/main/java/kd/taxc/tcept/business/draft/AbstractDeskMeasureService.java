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
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billpk, getBillNumber());
        OperationResult result = OperationServiceHelper.executeOperate("delete", getBillNumber(), new DynamicObject[]{bill}, OperateOption.create());
        return getResultMapFormOpRe(bill, result);
    }

    @Override
    public default Map<String, Object> submit(Long billpk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billpk, getBillNumber());
        OperationResult result = OperationServiceHelper.executeOperate("submit", getBillNumber(), new DynamicObject[]{bill}, OperateOption.create());
        return getResultMapFormOpRe(bill, result);
    }

    @Override
    public default Map<String, Object> unsubmit(Long billpk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billpk, getBillNumber());
        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", getBillNumber(), new DynamicObject[]{bill}, OperateOption.create());
        return getResultMapFormOpRe(bill, result);
    }

    @Override
    public default Map<String, Object> audit(Long billpk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billpk, getBillNumber());
        OperationResult result = OperationServiceHelper.executeOperate("audit", getBillNumber(), new DynamicObject[]{bill}, OperateOption.create());
        return getResultMapFormOpRe(bill, result);
    }

    @Override
    public default Map<String, Object> unaudit(Long billpk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billpk, getBillNumber());
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", getBillNumber(), new DynamicObject[]{bill}, OperateOption.create());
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
        return IDeskMeasureService.createReturnResultObject(success, success ? "0" : "-1",
                success ? null : result.getMessage(), data);
    }
}
