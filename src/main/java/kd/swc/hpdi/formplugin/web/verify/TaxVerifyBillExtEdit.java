/*
 * Narrows the F7 pickers of the org, taxunit and empgroup fields on a tax verify bill.
 * registerListener attaches this plugin to the three controls, and beforeF7Select dispatches on
 * the property name. Each handler appends filters to the event's custom filter list, using the
 * data rules and permitted orgs that SWCPermissionServiceHelper returns for the ITC_APPID and
 * ITC_TAXFILE values.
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

/**
 * 按个税档案的数据权限过滤组织、纳税单位和薪资组的F7选择范围
 */
public class TaxVerifyBillExtEdit extends SWCCoreBaseBillEdit implements BeforeF7SelectListener {

    public static final String ITC_APPID ="17/+CT1QBPNP";
    public static final String ITC_TAXFILE = "itc_taxfile";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Each control key must exist on the form, because the result is used without a null
        // check.
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit taxUnit = getControl("taxunit");
        taxUnit.addBeforeF7SelectListener(this);

        BasedataEdit empGroup = getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();

        switch (name){
            case "org" :
                addOrgFilter(event);
                break;
            case "taxunit":
                addTaxUnitTheory(event);
                break;
            case "empgroup":
                addEmpGroupFilter(event);
                break;
            default:
                break;
        }
    }

    private void addEmpGroupFilter(BeforeF7SelectEvent event){
        List<QFilter> customQFilters = event.getCustomQFilters();
        // Group choices are limited to a fixed bussinessfield value. The data rule is added only
        // when the helper returns one, so null means no further limit.
        customQFilters.add(new QFilter("bussinessfield","=", 107030L));
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(
                ITC_APPID, ITC_TAXFILE, "empgroup");
        if (dataRuleForBdProp!=null){
            customQFilters.add(dataRuleForBdProp);
        }
    }

    private void addTaxUnitTheory(BeforeF7SelectEvent event){
        List<QFilter> customQFilters = event.getCustomQFilters();
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(
                ITC_APPID, ITC_TAXFILE, "taxunit");
        if (dataRuleForBdProp!=null){
            customQFilters.add(dataRuleForBdProp);
        }
    }

    private void addOrgFilter(BeforeF7SelectEvent event){
        List<QFilter> customQFilters = event.getCustomQFilters();
        // Orgs are limited to those whose fishrtax equals "1". An id filter on the permitted orgs
        // is added only when the user lacks permission on all orgs.
        customQFilters.add(new QFilter("fishrtax", "=", "1"));

        HasPermOrgResult adminOrg = SWCPermissionServiceHelper.getPermOrgs(ITC_APPID,
                ITC_TAXFILE, "47150e89000000ac");
        if (!adminOrg.hasAllOrgPerm()) {
            customQFilters.add(new QFilter("id","in", adminOrg.getHasPermOrgs()));
        }
    }
}
