package kd.swc.hpdi.business.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The entity helpers of the business data app, one per entity it reads or writes.
 */
public class HPDIDataServiceHelper {
    /** Business data (one row per pushed business data code). */
    public static final SWCDataServiceHelper HPDI_BIZDATA_HELPER = new SWCDataServiceHelper("hpdi_bizdata");
    /** Business data bills (header). */
    public static final SWCDataServiceHelper HPDI_BIZDATABILL_HELPER = new SWCDataServiceHelper("hpdi_bizdatabill");
    /** Stored bill entries: one row per employment record of a bill, its items in entryentity. */
    public static final SWCDataServiceHelper HPDI_BIZDATABILLENT_HELPER = new SWCDataServiceHelper("hpdi_bizdatabillent");
    /** Submission error log. */
    public static final SWCDataServiceHelper HPDI_BIZDATAERRORLOG_HELPER = new SWCDataServiceHelper("hpdi_bizdataerrorlog");
    /** Business data records (horizontal list by template). */
    public static final SWCDataServiceHelper HPDI_BIZDATARECORD_HELPER = new SWCDataServiceHelper("hpdi_bizdatarecord");
    /** Relations between business data codes of loop items. */
    public static final SWCDataServiceHelper HPDI_BIZDATARELATION_HELPER = new SWCDataServiceHelper("hpdi_bizdatarelation");
    /** Operation history of business data codes (currentbizdatacode). */
    public static final SWCDataServiceHelper HPDI_BIZDATAOPERATEHIS_HELPER = new SWCDataServiceHelper("hpdi_bizdataoperatehis");
    /** Business items. */
    public static final SWCDataServiceHelper HSBS_BIZITEM_HELPER = new SWCDataServiceHelper("hsbs_bizitem");
    /** Business data templates (business item groups). */
    public static final SWCDataServiceHelper HSBS_BIZITEMGROUP_HELPER = new SWCDataServiceHelper("hsbs_bizitemgroup");
    /** Business data object matching rules of a template. */
    public static final SWCDataServiceHelper HSBS_BIZDATAOBJRULE_HELPER = new SWCDataServiceHelper("hsbs_bizdataobjrule");
    /** Period types, with their periods in entryentity. */
    public static final SWCDataServiceHelper HSBS_CALPERIODTYPE_HELPER = new SWCDataServiceHelper("hsbs_calperiodtype");
}
