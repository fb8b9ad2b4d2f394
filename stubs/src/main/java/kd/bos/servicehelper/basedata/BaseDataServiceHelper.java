// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Base data with a "createorg" field belongs to that org (or to all when empty); other base data is shared. */
public class BaseDataServiceHelper {
    /**
     * Createorg alone decides here; the platform applies configured control strategies.
     */
    public static QFilter getBaseDataFilter(String baseDataEntity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(baseDataEntity).findProperty("createorg") == null) {
            return QFilter.isNotNull("id");
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
