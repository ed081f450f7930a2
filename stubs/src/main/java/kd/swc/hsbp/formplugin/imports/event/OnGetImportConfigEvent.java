// Stand-in for the neighbouring module kd.swc.hsbp: asks the import services for the import configuration.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.swc.hsbp.business.export.entity.ImportConfig;

public class OnGetImportConfigEvent extends EventObject {
    private ImportConfig importConfig;

    public OnGetImportConfigEvent(Object source) {
        super(source);
    }

    public ImportConfig getImportConfig() {
        return importConfig;
    }

    public void setImportConfig(ImportConfig importConfig) {
        this.importConfig = importConfig;
    }
}
