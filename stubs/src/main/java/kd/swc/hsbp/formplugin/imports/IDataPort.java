// Stand-in for the neighbouring module kd.swc.hsbp: the import/export service interface a form plug-in implements
// so that the entry import start form, the template download and the import task can ask it for the import
// configuration, columns, template data and header checks. Every event has an empty default.
package kd.swc.hsbp.formplugin.imports;

import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public interface IDataPort {
    default void onGetImportConfig(OnGetImportConfigEvent evt) {
    }

    default void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
    }

    default void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
    }

    default void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    default void afterDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    default void onValidateTemplate(DataImportEvent evt) {
    }

    default void dataImport(DataImportEvent evt) {
    }

    default void afterImport(DataImportEvent evt) {
    }
}
