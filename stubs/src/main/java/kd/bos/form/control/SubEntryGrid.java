// Stand-in for the host platform: the grid of a sub-entry.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
