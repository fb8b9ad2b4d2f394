// Stand-in for the host platform, written from this project's calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    String getEntityId();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String opKey);

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();

    void setReturnData(Object data);

    Object getReturnData();
}
