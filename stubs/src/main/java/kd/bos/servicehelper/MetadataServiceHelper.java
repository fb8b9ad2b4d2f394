// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityKey) {
        return EntityMetadataCache.getDataEntityType(entityKey);
    }
}
