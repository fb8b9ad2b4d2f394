package kd.taxc.tcept.business.draft;

/**
 * Reads of the form model shared by the draft bill plug-ins.
 */
public interface CommonGetModelService {

    /**
     * The id of a base-data field, 0 when empty.
     */
    public Long getModelObjLongId(String prop);

    /**
     * A property of a base-data field, "" when empty.
     */
    public String getModelObjString(String prop, String name);

    /**
     * A property of a base-data field, defaultVal when empty.
     */
    public String getModelObjStringWithDefault(String prop, String name, String defaultVal);

    /**
     * A text field, "" when empty.
     */
    public String getModelString(String prop);
}
