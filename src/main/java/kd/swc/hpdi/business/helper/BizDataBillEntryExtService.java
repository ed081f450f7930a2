package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.business.extpoint.bizdatabill.IBizDataBillEntryExtService;

/**
 * The standard implementation of the entry grid's extension point: it keeps the standard columns as they are.
 */
public class BizDataBillEntryExtService implements IBizDataBillEntryExtService {
}
