// Stand-in for the neighbouring module kd.hr.expt: the event raised after the user's export plug-ins are loaded (no plug-in of this module reads it).
package kd.hr.expt.common.plugin;

public class AfterLoadUserPluginEventArgs {
}
