// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PageShowCommon {
    /** Shows the form from the parent view; the owner's closedCallBack gets the form key as action id. */
    public static void showForm(ShowType showType, String formKey, IFormView parent, Map<String, Object> customParams, AbstractFormPlugin owner) {
        showForm(null, showType, formKey, parent, customParams, owner);
    }

    public static void showForm(OperationStatus status, ShowType showType, String formKey, IFormView parent, Map<String, Object> customParams, AbstractFormPlugin owner) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formKey);
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCloseCallBack(new CloseCallBack(owner, formKey));
        if (status != null) {
            parameter.setStatus(status);
        }
        parent.showForm(parameter);
    }
}
