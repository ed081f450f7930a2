// Stand-in for the host platform: reads the design-time metadata of a form by its number (here the id is the number).
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
