// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public class EntityOperate extends FormOperate {
    private LocaleString operateName;

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }
}
