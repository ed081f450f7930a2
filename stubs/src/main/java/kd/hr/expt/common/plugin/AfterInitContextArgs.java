// Stand-in for the neighbouring module kd.hr.expt: the event raised after the export context is set up (no plug-in of this module reads it).
package kd.hr.expt.common.plugin;

public class AfterInitContextArgs {
}
