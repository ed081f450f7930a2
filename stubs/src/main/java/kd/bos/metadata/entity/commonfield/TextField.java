// Stand-in for the host platform: a text field in design-time metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
