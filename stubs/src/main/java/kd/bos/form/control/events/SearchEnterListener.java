// Stand-in for the host platform: listens to Enter in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
