/*
 * On open, the form copies the cell value from the opener and fills the history entry from the
 * JSON list in adjust_cache. On OK it builds a record from the cell's key params and the entered
 * value and hands it back through returnDataToParent. Both buttons close the form. In view mode,
 * OK returns nothing.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcept.common.dto.AdjustRecordDto;

/**
 * Manual adjustment pop-up of one cell (tcept_adj_record_pop). It shows the cell value and the
 * cell's cached adjustments; OK returns an AdjustRecordDto whose adjustvalue is the difference the
 * user enters. In cache mode nothing is stored here: the opener keeps the record.
 */
public class AdjustRecordPopFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("originalvalue", params.get("originalvalue"));
        DynamicObjectCollection history = getModel().getEntryEntity("entryentity");
        // adjust_cache must hold a JSON array of AdjustRecordDto. Only the value and the time of
        // each record are shown, since all of them belong to this one cell.
        for (AdjustRecordDto dto : SerializationUtils.fromJsonStringToList((String) params.get("adjust_cache"), AdjustRecordDto.class)) {
            DynamicObject row = history.addNew();
            row.set("adjustvalue1", dto.getAdjustvalue());
            row.set("updatetime1", dto.getUpdatetime());
        }
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        // In view mode OK acts like Cancel, and no record is returned.
        if ("btnok".equals(key) && getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            AdjustRecordDto dto = new AdjustRecordDto();
            // subbizid may arrive as a number or as text. toLong goes through toString, so either
            // works, and a missing id stays null.
            dto.setSubbizid(toLong(params.get("subbizid")));
            dto.setBizfield((String) params.get("bizfield"));
            dto.setConvertkey((String) params.get("convertkey"));
            // Needs a value in adjustvalue, because a null would fail on toPlainString.
            // toPlainString turns a value such as 1E+3 into "1000".
            dto.setAdjustvalue(((BigDecimal) getModel().getValue("adjustvalue")).toPlainString());
            dto.setUpdatetime(new Date());
            getView().returnDataToParent(dto);
        }
        // Runs for whichever button was clicked, so Cancel, and OK in view mode, only close the
        // form.
        getView().close();
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }
}
