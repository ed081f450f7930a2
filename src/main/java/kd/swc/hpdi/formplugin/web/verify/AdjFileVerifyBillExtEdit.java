/*
 * Drives the lookup fields of a pay-adjustment verification bill. registerListener makes this
 * plugin the F7 listener for seven fields, and beforeF7Select adds data-permission and dependency
 * filters to each lookup. The fields form a chain: org and country narrow the salary structure,
 * and the structure narrows the standard scheme (stdscm). For stdscm and salaystructure,
 * checkInput cancels the lookup until the earlier fields are filled. propertyChanged keeps the
 * chain consistent by clearing downstream values when org or country changes, and by re-deriving
 * stdscm when the structure changes. afterBindData hides most of these fields when the custom
 * param flowType is "2".
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

import org.apache.commons.collections4.MapUtils;

/**
 * 调薪校验单
 */
public class AdjFileVerifyBillExtEdit extends SWCCoreBaseBillEdit implements BeforeF7SelectListener {

    /**
     * Each cast assumes the control of that key is an OrgEdit or BasedataEdit, and every field
     * registered here needs a matching case in beforeF7Select to receive filters.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        OrgEdit orgEdit = (OrgEdit) this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);

        BasedataEdit country = (BasedataEdit) this.getControl("country");
        country.addBeforeF7SelectListener(this);

        BasedataEdit depcyType = (BasedataEdit) this.getControl("depcytype");
        depcyType.addBeforeF7SelectListener(this);

        BasedataEdit salayStructure = (BasedataEdit) this.getControl("salaystructure");
        salayStructure.addBeforeF7SelectListener(this);

        BasedataEdit stdscm = (BasedataEdit) this.getControl("stdscm");
        stdscm.addBeforeF7SelectListener(this);

        BasedataEdit assoadminorg = (BasedataEdit) this.getControl("assoadminorg");
        assoadminorg.addBeforeF7SelectListener(this);

        BasedataEdit empgroup = (BasedataEdit) this.getControl("empgroup");
        empgroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String flowType = MapUtils.getString(customParams, "flowType");
        // flowType is compared as the string "2", so a missing param or any other value leaves all
        // fields visible.
        if ("2".equals(flowType)) {
            // 隐藏部分
            this.getView().setVisible(Boolean.FALSE, new String[]{"org",
                    "country",
                    "depcytype",
                    "salaystructure",
                    "stdscm",
                    "assoadminorg",
                    "bsed",
                    "isinputnewfile",
                    "empgroup"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);

        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        // Only org, country and salaystructure have downstream dependents, so changes to other
        // fields, including stdscm itself, fall through to default.
        switch (name) {
            case "org":
                onOrgPropertyChanged(event);
                break;

            case "country":
                onCountryPropertyChanged(event);
                break;

            case "salaystructure":
                onSalaryStructPropertyChanged(event);
                break;
            default:
                break;

        }
    }


    private void onOrgPropertyChanged(PropertyChangedArgs event) {

        // A new org can invalidate both the chosen structure and the scheme, since both lookups
        // are filtered by org, so both are reset.
        this.getModel().setValue("salaystructure", null);
        this.getModel().setValue("stdscm", null);
    }

    private void onSalaryStructPropertyChanged(PropertyChangedArgs event) {
        // Only the first ChangeData is read, which covers a single header-field change.
        ChangeData changeSet = event.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        // If a structure was chosen and the scheme query returns rows, stdscm takes the id of the
        // first row returned. For example, if two schemes match, whichever the query returns first
        // is used. A cleared structure or no match falls through and clears stdscm.
        if (newValue != null) {
            SWCDataServiceHelper stdScm = new SWCDataServiceHelper("hcdm_stdscm");
            List<QFilter> stdsCmFilter = getStdsCmFilter();
            if (!CollectionUtils.isEmpty(stdsCmFilter)) {
                DynamicObject[] query = stdScm.query("id", stdsCmFilter.toArray(new QFilter[0]));
                if (query != null && query.length != 0) {
                    this.getModel().setValue("stdscm", query[0].getLong("id"));
                    return;
                }
            }
        }
        this.getModel().setValue("stdscm", null);
    }

    private void onCountryPropertyChanged(PropertyChangedArgs event) {
        // The structure and scheme lookups both filter on country, so changing it resets both, as
        // an org change does.
        this.getModel().setValue("salaystructure", null);
        this.getModel().setValue("stdscm", null);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each handler only appends to the event's custom filter list, so filters already placed
        // there by the base class or the framework are kept.
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        switch (name) {
            case "org":
                addOrgFilter(event);
                break;
            case "country":
                addCountryFilter(event);
                break;

            case "depcytype":
                addDepcyTypeFilter(event);
                break;
            case "salaystructure":
                addSalaryStructureFilter(event);
                break;

            case "stdscm":
                addStdsCmFilter(event);
                break;
            case "assoadminorg":
                addAssoAdminOrgFilter(event);
                break;
            case "empgroup":
                addEmpGroupFilter(event);
                break;
            default:
                break;
        }
    }

    private void addEmpGroupFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();
        // The empgroup list allowed for the "hcdm" app is applied first, then an optional data
        // rule narrows it further.
        customQFilters.add(getEmpGroupQfilter("hcdm"));

        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp("0VO5EV13=I9W", "hcdm_adjfileinfo", "empgroup");
        if (dataRuleForBdProp != null) {
            customQFilters.add(dataRuleForBdProp);
        }
    }

    /**
     * 获取人员组filter
     */
    private QFilter getEmpGroupQfilter(String appNumber) {
        List<Long> empGroupByAppNumber = SWCPermissionServiceHelper.getEmpgroupByAppNumber(appNumber);
        if (CollectionUtils.isEmpty(empGroupByAppNumber)) {
            // When the app yields no groups, an "id in empty list" filter is added, so the lookup
            // offers nothing instead of every group.
            return new QFilter("id", "in", Collections.emptyList());
        }
        return new QFilter("id", "in", empGroupByAppNumber);
    }

    private void addAssoAdminOrgFilter(BeforeF7SelectEvent event) {
        Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac", "assoadminorg");
        // A null set adds no filter, so the admin-org lookup is then not narrowed by this
        // permission item.
        if (adminOrgSet != null) {
            event.getCustomQFilters().add(new QFilter("id", "in", adminOrgSet));
        }
    }


    private void addDepcyTypeFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();

        // The dependency type lookup is limited only by the optional data rule; a null rule leaves
        // it unfiltered.
        QFilter depcyType = SWCPermissionServiceHelper.getDataRuleForBdProp("0VO5EV13=I9W", "hcdm_adjfileinfo", "depcytype");
        if (depcyType != null){
            customQFilters.add(depcyType);
        }

    }

    private void addStdsCmFilter(BeforeF7SelectEvent event) {
        // 检查组织、国家/地区、薪酬结构
        boolean b = this.checkInput("org", "country", "salaystructure");
        if (!b) {
            event.setCancel(true);
            return;
        }

        List<QFilter> customQFilters = event.getCustomQFilters();
        List<QFilter> stdsCmFilter = getStdsCmFilter();
        if (!CollectionUtils.isEmpty(stdsCmFilter)) {
            customQFilters.addAll(stdsCmFilter);
        }



    }

    /**
     * 获取标准调薪方案的查询条件
     */
    private List<QFilter> getStdsCmFilter() {
        // Builds up to four filters: an optional data rule, the org's base-data visibility filter,
        // a country match and a structure match. The same list serves both the F7 lookup and the
        // automatic fill in onSalaryStructPropertyChanged, so both select schemes the same way.
        List<QFilter> result = new ArrayList<>(10);
        // 数据权限
        QFilter stdScm = SWCPermissionServiceHelper.getDataRuleForBdProp("0VO5EV13=I9W", "hcdm_adjfileinfo", "stdscm");
        if (stdScm != null){
            result.add(stdScm);
        }

        // 组织（任意权限，仅按基础资料的匹配查询出来）
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        QFilter ctrFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_stdscm", orgId);
        result.add(ctrFilter);

        // 国家
        DynamicObject country = this.getModel().getDataEntity().getDynamicObject("country");
        QFilter countryTypeCommon = new QFilter("country", "=", country.getLong("id"));
        result.add(countryTypeCommon);

        // 和薪酬结构关联
        long structId = this.getModel().getDataEntity().getLong("salaystructure.id");
        // The scheme's salaystructure field is matched through its fbasedataid against the
        // structure id chosen on this bill.
        result.add(new QFilter("salaystructure.fbasedataid", "=", structId));

        return result;
    }


    /**
     * 检查字段是否必填
     */
    private boolean checkInput(String... fields) {
        // A null or empty field list counts as valid.
        if (fields == null || fields.length == 0) {
            return true;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        boolean result = true;
        List<String> nameList = new ArrayList<>(10);
        // The loop does not stop at the first gap. It collects the display name of every missing
        // field, so a user who has skipped both org and country gets one message naming both,
        // joined by "、".
        for (String field : fields) {
            Object value = dataEntity.get(field);
            if (value == null) {
                // Each name passed must be a property of the bill's entity type, because its
                // display name is read to build the message.
                IDataEntityProperty pro = properties.get(field);
                nameList.add(pro.getDisplayName().getLocaleValue());

                result = false;
            }
        }

        if (!result && !CollectionUtils.isEmpty(nameList)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择{0}。", "AdjFileVerifyBillExtEdit_0", "swc-hpdi-formplugin",
                            String.join("、", nameList)));
        }

        return result;
    }


    private void addSalaryStructureFilter(BeforeF7SelectEvent event) {
        // 检查组织、国家地区
        boolean b = this.checkInput("org", "country");
        if (!b) {
            event.setCancel(true);
            return;
        }

        List<QFilter> customQFilters = event.getCustomQFilters();

        // 数据权限
        QFilter salaryStructFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("0VO5EV13=I9W", "hcdm_adjfileinfo", "salaystructure");
        if (salaryStructFilter != null) {
            customQFilters.add(salaryStructFilter);
        }

        // 组织（任意权限，仅按基础资料的匹配查询出来）
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // Structures are matched by base-data visibility for the selected org, then narrowed to
        // the selected country.
        QFilter ctrFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", orgId);
        customQFilters.add(ctrFilter);

        // 国家
        DynamicObject country = this.getModel().getDataEntity().getDynamicObject("country");
        QFilter countryTypeCommon = new QFilter("country", "=", country.getLong("id"));
        customQFilters.add(countryTypeCommon);

    }

    private void addCountryFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();

        // The country lookup is limited only by the optional data rule.
        QFilter countryFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("0VO5EV13=I9W", "hcdm_adjfileinfo", "country");
        if (countryFilter != null) {
            customQFilters.add(countryFilter);
        }
    }

    /**
     * 组织add f7filter
     */
    private void addOrgFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();

        // Users with permission on all orgs get no filter; otherwise the org lookup is restricted
        // to the orgs in their permission result.
        HasPermOrgResult adminOrg = SWCPermissionServiceHelper.getPermOrgs("0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac");
        if (!adminOrg.hasAllOrgPerm()) {
            customQFilters.add(new QFilter("id", "in", adminOrg.getHasPermOrgs()));

        }
    }



}
