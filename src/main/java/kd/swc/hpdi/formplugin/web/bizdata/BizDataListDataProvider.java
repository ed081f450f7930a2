package kd.swc.hpdi.formplugin.web.bizdata;

import kd.bos.mvc.list.ListDataProvider;

/**
 * Data provider of the business data list when it is opened as a picker from a business data bill
 * (isCloseBizDataBillShowF7 = 1): the rows that pass the list's filters, paged as the list asks.
 */
public class BizDataListDataProvider extends ListDataProvider {
}
