// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<String> errors = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The failure text: the set message, otherwise the error messages joined. */
    public String getMessage() {
        if (message == null && !errors.isEmpty()) {
            return String.join("\n", errors);
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Adds an error message; the result is then unsuccessful. */
    public void addError(String error) {
        errors.add(error);
        success = false;
    }

    /** The bill numbers of the processed objects, keyed by their index as text ("0", "1" ...). */
    public Map<Object, String> getBillNos() {
        return billNos;
    }
}
