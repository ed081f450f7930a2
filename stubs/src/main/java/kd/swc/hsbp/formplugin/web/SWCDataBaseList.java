// Stand-in for the neighbouring module kd.swc.hsbp: the base of the salary cloud's base-data list plug-ins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
}
