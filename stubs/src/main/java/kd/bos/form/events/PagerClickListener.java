// Stand-in for the host platform: hears pager clicks of a grid.
package kd.bos.form.events;

public interface PagerClickListener {
    default void pagerClick(PagerClickEvent evt) {
    }
}
