// Stand-in for the neighbouring module kd.hr.expt: the event raised before the export's confirm message shows (no plug-in of this module reads it).
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
}
