// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {
    /** An unsuccessful result carrying the messages. */
    public static OperationResult getFatalErrorOperateResult(String opKey, List<String> messages, String billNo, int count, List<?> pks) {
        OperationResult result = new OperationResult();
        for (String message : messages) {
            result.addError(message);
        }
        result.setSuccess(false);
        return result;
    }
}
