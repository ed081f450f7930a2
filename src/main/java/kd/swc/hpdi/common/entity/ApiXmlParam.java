package kd.swc.hpdi.common.entity;

import java.io.Serializable;

/**
 * One parameter of an API described by its XML: the entity the field belongs to, the field key,
 * its display name and its type.
 */
public class ApiXmlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String queryFieldRelEntity;

    private String key;

    private String name;

    private String type;

    public String getQueryFieldRelEntity() {
        return queryFieldRelEntity;
    }

    public void setQueryFieldRelEntity(String queryFieldRelEntity) {
        this.queryFieldRelEntity = queryFieldRelEntity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
