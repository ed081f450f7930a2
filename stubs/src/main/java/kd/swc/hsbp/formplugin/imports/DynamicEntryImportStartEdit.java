// Stand-in for the neighbouring module kd.swc.hsbp: the generic start form of a dynamic entry import; the
// module's own start form logs under its name.
package kd.swc.hsbp.formplugin.imports;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DynamicEntryImportStartEdit extends AbstractFormPlugin {
}
