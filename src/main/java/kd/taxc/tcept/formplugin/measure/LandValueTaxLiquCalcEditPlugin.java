/*
 * Both events read the Boolean fromDesk param, which defaults to false, so a table opened anywhere
 * else is neither filled nor locked. afterCreateNewData parses the desk's ids from text into longs
 * before setting the base data fields, and afterBindData then disables those four fields.
 */
package kd.taxc.tcept.formplugin.measure;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 土地增值税清算测算表: a new table opened from the desk takes the desk's org, project, scheme and
 * version, and a table opened from the desk keeps them locked. Its rows are built by the desk's
 * re-fetch.
 */
public class LandValueTaxLiquCalcEditPlugin extends AbstractBillPlugIn {
    public static final String ORG = "org";
    public static final String HOUSEPROJECT = "houseproject";
    public static final String SCHEME = "scheme";
    public static final String VERSION = "version";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When fromDesk is present it must be a Boolean; any other type fails the cast.
        if ((Boolean) customParams.getOrDefault("fromDesk", Boolean.FALSE)) {
            // The desk passes ids as text. The project id comes under the key project but is set
            // into houseproject, and version is set as passed.
            this.getModel().setValue(ORG, Long.parseLong((String) customParams.get(ORG)));
            this.getModel().setValue(HOUSEPROJECT, Long.parseLong((String) customParams.get("project")));
            this.getModel().setValue(SCHEME, Long.parseLong((String) customParams.get(SCHEME)));
            this.getModel().setValue(VERSION, customParams.get(VERSION));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if ((Boolean) this.getView().getFormShowParameter().getCustomParams().getOrDefault("fromDesk", Boolean.FALSE)) {
            this.getView().setEnable(Boolean.FALSE, ORG, HOUSEPROJECT, SCHEME, VERSION);
        }
    }
}
