// Stand-in for the neighbouring module kd.hr.expt: the event raised before the primary keys of the rows to export are queried (no plug-in of this module reads it).
package kd.hr.expt.common.plugin;

public class BeforeQueryPrimaryKeysEventArgs {
}
