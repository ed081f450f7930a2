// Stand-in for the host platform: listens to tab pages closed at once.
package kd.bos.form.control.events;

public interface TabBatchCloseListener {
    default void tabBatchClose(TabBatchCloseEvent e) {
    }
}
