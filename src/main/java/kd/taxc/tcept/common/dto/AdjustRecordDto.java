/*
 * Plain carrier with a no-argument constructor and bean accessors, so a JSON serializer can
 * rebuild it from the page cache. transformFromDynObj fills the same five fields from a stored
 * record, reading each property under the same name as its field.
 */
package kd.taxc.tcept.common.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One manual adjustment of a table cell. It is kept as JSON in the page cache and stored as an
 * adjustment detail record (ManualAdjustDetailService) of the bill the caller names. The cell is
 * named by subbizid (the row: a cost item id or a row number), bizfield and convertkey (the period
 * code); adjustvalue is the full difference from the computed amount.
 */
public class AdjustRecordDto {

    private Long subbizid;
    private String bizfield;
    private String convertkey;
    /**
     * Kept as text, not a number. The pop-up fills it with BigDecimal.toPlainString, so an entered
     * value such as 12.50 keeps its scale.
     */
    private String adjustvalue;
    /**
     * Set by the pop-up to the moment OK is pressed, and shown beside each value in its history
     * list.
     */
    private Date updatetime;

    public AdjustRecordDto() {
    }

    /**
     * Converts a stored adjustment detail record.
     */
    public static AdjustRecordDto transformFromDynObj(DynamicObject record) {
        // Each property is read by the field's own name, so the record's property names and this
        // class's fields must stay matched.
        AdjustRecordDto dto = new AdjustRecordDto();
        dto.setSubbizid(record.getLong("subbizid"));
        dto.setBizfield(record.getString("bizfield"));
        dto.setConvertkey(record.getString("convertkey"));
        dto.setAdjustvalue(record.getString("adjustvalue"));
        dto.setUpdatetime(record.getDate("updatetime"));
        return dto;
    }

    public Long getSubbizid() {
        return subbizid;
    }

    public void setSubbizid(Long subbizid) {
        this.subbizid = subbizid;
    }

    public String getBizfield() {
        return bizfield;
    }

    public void setBizfield(String bizfield) {
        this.bizfield = bizfield;
    }

    public String getConvertkey() {
        return convertkey;
    }

    public void setConvertkey(String convertkey) {
        this.convertkey = convertkey;
    }

    public String getAdjustvalue() {
        return adjustvalue;
    }

    public void setAdjustvalue(String adjustvalue) {
        this.adjustvalue = adjustvalue;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }
}
