package kd.sdk.swc.hpdi.formplugin.extpoint.bizdata;

import kd.sdk.swc.hpdi.common.events.bizdata.BizDataBillEntryImportArgs;

/**
 * Extension point of the business-data bill's import template: default values of the rows written to it.
 */
public interface IBizDataBillEntryImportExtPlugin {
    default void setFieldDefaultValue(BizDataBillEntryImportArgs args) {
    }

    /** After the rows of an import file are read: may change the rows and reject some (args.getErrorMap()). */
    default void afterReadData(BizDataBillEntryImportArgs args) {
    }

    /** Before the employment records of a template are queried: may extend or replace args.getEmpFilter(). */
    default void addFilterBeforeGetEmp(BizDataBillEntryImportArgs args) {
    }
}
