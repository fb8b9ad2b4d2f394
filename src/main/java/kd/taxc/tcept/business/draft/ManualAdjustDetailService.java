/*
 * Persists and copies manual adjustment records keyed by bill table and bill id. All reads,
 * deletes and copies select through the same two filters, biztable and bizid. Saving replaces a
 * bill's whole record set: it deletes first, then inserts one record per DTO.
 */
package kd.taxc.tcept.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.common.dto.AdjustRecordDto;

/**
 * Manual adjustment detail records of the working papers. A record belongs to one bill table
 * (biztable) and one bill (bizid); subbizid, bizfield and convertkey name the adjusted cell.
 */
public class ManualAdjustDetailService {

    private static final String TCEPT_ADJ_RECORD = "tcept_adj_record";

    /**
     * These are the columns returned by queryDataByBiz. The id is among them so that copy can load
     * the full records.
     */
    private static final String SELECT_FIELDS = "id,biztable,bizid,subbizid,bizfield,convertkey,adjustvalue,updatetime";

    /**
     * Custom param telling the adjustment pop-up where the adjustment goes.
     */
    public static final String BIZSTATUS = "bizstatus";
    /**
     * The adjustment stays in the opener's page cache and is not persisted by the pop-up.
     */
    public static final String BIZSTATUS_TEMP = "temp";

    /**
     * Blank text counts as no adjustment.
     */
    public static BigDecimal convertBigDecimal(String adjustvalue) {
        if (StringUtil.isBlank(adjustvalue)) {
            return BigDecimal.ZERO;
        }
        // Surrounding spaces are trimmed. Text that is not a number makes the BigDecimal
        // constructor throw NumberFormatException.
        return new BigDecimal(adjustvalue.trim());
    }

    /**
     * The records of one bill, newest first, since callers apply only the first record of a cell.
     */
    public static DynamicObjectCollection queryDataByBiz(String biztable, Object bizid) {
        // The rows are sorted by updatetime descending, so the newest record of a cell comes
        // first.
        return QueryServiceHelper.query(TCEPT_ADJ_RECORD, SELECT_FIELDS, getBizFilters(biztable, bizid), "updatetime desc");
    }

    /**
     * Deletes the records of one bill and returns how many there were.
     */
    public static int deleteDataByBiz(String biztable, Object bizid) {
        return DeleteServiceHelper.delete(TCEPT_ADJ_RECORD, getBizFilters(biztable, bizid));
    }

    /**
     * Replaces the records of one bill with the given ones; an empty list only deletes.
     */
    public static void saveDtoToPersistent(List<AdjustRecordDto> dtos, Long bizid, String biztable) {
        // Deleting first means that any record not among the DTOs is gone after the save.
        deleteDataByBiz(biztable, bizid);
        // The list is sized from the DTOs, which must not be null.
        List<DynamicObject> records = new ArrayList<>(dtos.size());
        for (AdjustRecordDto dto : dtos) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(TCEPT_ADJ_RECORD);
            record.set("biztable", biztable);
            record.set("bizid", bizid);
            record.set("subbizid", dto.getSubbizid());
            record.set("bizfield", dto.getBizfield());
            record.set("convertkey", dto.getConvertkey());
            record.set("adjustvalue", dto.getAdjustvalue());
            record.set("updatetime", dto.getUpdatetime());
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[records.size()]));
        }
    }

    /**
     * Copies of the records of one bill onto another bill id. The copies are not saved; the
     * caller saves them with the new bill.
     */
    public static ArrayList<DynamicObject> copy(String biztable, long oldBizId, long newBizId) {
        // The query only yields the ids. The full records are then loaded so that every field can
        // be cloned.
        Object[] ids = queryDataByBiz(biztable, oldBizId).stream().map(a -> a.get("id")).toArray();
        DynamicObject[] load = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(TCEPT_ADJ_RECORD));
        ArrayList<DynamicObject> copies = new ArrayList<>(load.length);
        for (DynamicObject record : load) {
            DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(record);
            // Clearing id makes the save insert a new record.
            newObj.set("id", null);
            // Only bizid changes. Biztable and the cell keys stay as they were, so the copies
            // belong to the same table.
            newObj.set("bizid", newBizId);
            copies.add(newObj);
        }
        // An old bill with no records gives an empty list.
        return copies;
    }

    private static QFilter[] getBizFilters(String biztable, Object bizid) {
        // The filters use "=" as text, which is the same test as QCP.equals used elsewhere.
        return new QFilter[]{new QFilter("biztable", "=", biztable), new QFilter("bizid", "=", bizid)};
    }
}
