// Stand-in for the neighbouring module kd.swc.hsbp: the entry grid whose columns are built at run time; paging and
// row reading are those of the host's entry grid, which subclasses override.
package kd.swc.hsbp.business.dynamicentry;

import kd.bos.form.control.EntryGrid;

public class SWCDynamicEntryGrid extends EntryGrid {
}
