// Stand-in for the host platform: the type field of an item-class field, a combo of entity numbers.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
}
