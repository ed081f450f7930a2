// Stand-in for the neighbouring module kd.hr.expt: the event raised before the rows are written to the file (no plug-in of this module reads it).
package kd.hr.expt.common.plugin;

public class BeforeWriteDataEventArgs {
}
