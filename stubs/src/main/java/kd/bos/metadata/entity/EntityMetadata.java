// Stand-in for the host platform: the design-time metadata of an entity, read by its number.
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final String number;

    public EntityMetadata(String number) {
        this.number = number;
    }
}
