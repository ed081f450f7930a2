// Stand-in for the neighbouring module kd.hr.expt: the events of a list's export that an export plug-in may handle (each does nothing by default).
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
    }

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
