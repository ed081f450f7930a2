// Stand-in for the host platform: hears hyperlink clicks in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
