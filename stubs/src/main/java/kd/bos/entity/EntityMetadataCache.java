// Stand-in for the host platform: entity types built from the metadata files on the class path (metadata/<number>.json).
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.form(entityNumber).getEntityType();
    }
}
