// Stand-in for the neighbouring module kd.hr.expt: the event raised after referenced base data are queried (no plug-in of this module reads it).
package kd.hr.expt.common.plugin;

public class AfterQueryRefBdEventArgs {
}
