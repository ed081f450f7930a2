// Stand-in for the host platform: base of the data entities, typed by an entity type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase implements java.io.Serializable {
    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
