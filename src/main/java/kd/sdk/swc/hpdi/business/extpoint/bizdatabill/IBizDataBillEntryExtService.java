package kd.sdk.swc.hpdi.business.extpoint.bizdatabill;

import kd.sdk.swc.hpdi.common.events.bizdatabill.AfterAddFieldContainerEvent;

/**
 * Extension point of the business-data bill's entry grid: change or add columns after the standard ones are built.
 */
public interface IBizDataBillEntryExtService {
    default void afterAddFieldContainer(AfterAddFieldContainerEvent event) {
    }
}
