// Stand-in for the host platform: the design-time metadata of an entity, read by its number.
package kd.bos.metadata.entity;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final String number;

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getKey() {
        return number;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(number);
    }
}
