// Stand-in for the host platform: the base of list plug-ins: a form plug-in that also gets the list's events.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
}
