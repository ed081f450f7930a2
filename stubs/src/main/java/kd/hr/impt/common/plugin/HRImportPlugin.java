// Stand-in for the neighbouring module kd.hr.impt: a list plug-in that takes part in the HR import.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    /** The bills read from the file, before their values are checked and converted. */
    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    /** The converted bills, before the save operation is called on them. */
    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
