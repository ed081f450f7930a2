// Stand-in for the host platform: the kinds of metadata a form number names.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
