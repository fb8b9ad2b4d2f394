// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Unlike the platform's ComboItem, this stub keeps neither the caption nor the disabled flag: the
 * constructor drops the caption and setDisable does nothing.
 */
public class ComboItem {
    private final String value;
    private boolean itemVisible = true;

    public ComboItem(LocaleString caption, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setDisable(boolean disable) {
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
