/*
 * Narrows the lookup lists of three base-data fields on the form: welfarepayer, welfarepayertheory
 * and empgroup. registerListener attaches this plugin as the before-F7 listener for each field.
 * beforeF7Select then routes on the property name to a helper that appends filters to the event's
 * custom filter list. The two payer fields are limited to the orgs the user may access under
 * hcsi_sinsurfile, plus that entity's data rule for the field. The employee group is limited by a
 * fixed business field value plus its own data rule.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public class SinSurVerifyBillExtEdit extends SWCCoreBaseBillEdit implements BeforeF7SelectListener {
    /**
     * Application id passed to every permission lookup made in this class.
     */
    public static final String HCSI_APPID = "2AXKDRPJUQ77";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Each control key must equal a property name tested in beforeF7Select, or that field's
        // lookup opens with no extra filter.
        BasedataEdit welfarePayer = getControl("welfarepayer");
        welfarePayer.addBeforeF7SelectListener(this);
        BasedataEdit welfarePayerTheory = getControl("welfarepayertheory");
        welfarePayerTheory.addBeforeF7SelectListener(this);
        BasedataEdit empGroup = getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        // Property names other than the three registered ones fall to default and get no filters.
        switch (name) {
            case "welfarepayer":
                addWelfarePayerFilter(event);
                break;
            case "welfarepayertheory":
                addWelfarePayerTheory(event);
                break;
            case "empgroup":
                addEmpGroupFilter(event);
                break;
            default:
                break;
        }
    }

    /**
     * Appends up to two filters to the event's list: an org filter and a data-rule filter.
     */
    private void addWelfarePayerTheory(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();
        HasPermOrgResult adminOrg = SWCPermissionServiceHelper.getPermOrgs(HCSI_APPID, "hcsi_sinsurfile", "47150e89000000ac");
        // With permission on every org, no org filter is added. Otherwise only records whose org
        // id is in the permitted list are offered.
        if(!adminOrg.hasAllOrgPerm()){
            customQFilters.add(new QFilter("org","in", adminOrg.getHasPermOrgs()));
        }
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(HCSI_APPID, "hcsi_sinsurfile", "welfarepayertheory");
        // A null data rule adds nothing, so the lookup is then limited by org permission only.
        if (dataRuleForBdProp != null) {
            customQFilters.add(dataRuleForBdProp);
        }
    }

    /**
     * Same steps as addWelfarePayerTheory, but fetches the data rule for the welfarepayer
     * property.
     */
    private void addWelfarePayerFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();
        HasPermOrgResult adminOrg = SWCPermissionServiceHelper.getPermOrgs(HCSI_APPID, "hcsi_sinsurfile", "47150e89000000ac");
        if(!adminOrg.hasAllOrgPerm()){
            customQFilters.add(new QFilter("org","in", adminOrg.getHasPermOrgs()));
        }
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(HCSI_APPID, "hcsi_sinsurfile", "welfarepayer");
        if (dataRuleForBdProp != null) {
            customQFilters.add(dataRuleForBdProp);
        }
    }

    private void addEmpGroupFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();
        // Unlike the payer helpers, this one does no org permission check. The fixed
        // business-field match is always added before the optional data rule.
        customQFilters.add(new QFilter("bussinessfield", "=", 107050L));
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(HCSI_APPID, "hcsi_sinsurfile", "empgroup");
        if (dataRuleForBdProp != null) {
            customQFilters.add(dataRuleForBdProp);
        }
    }
}
