/*
 * Configures a salary verification bill opened from a parent task view. initialize records the HR
 * entity number and permission item as custom params. beforeBindData hides org and, only in EDIT
 * status, copies the organisation from the parent view's data. It then pre-fills and locks the
 * payroll group from an existing salary file found through the depEmpBoId and changeTime params.
 * beforeF7Select adds data-permission filters to four lookups, and the payroll group lookup is
 * also restricted to the bill's org set earlier.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
 * 工资校验单
 */

public class SalaryVerifyBillExtEdit extends SWCCoreBaseBillEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(SalaryVerifyBillExtEdit.class);

    public static final String CACHE_ORG_CHANGED_VALUE = "CACHE_ORG_CHANGED_VALUE";

    public static final String CACHE_ORG_CHANGED_FLAG = "CACHE_ORG_CHANGED_FLAG";

    public static final String CALLBACK_ORG_CHANGED = "CALLBACK_ORG_CHANGED";



    @Override
    public void initialize() {
        super.initialize();
        // Both values are written in initialize, before any bind event, so later lifecycle steps
        // can read them from the show parameter.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hsas_salaryfile");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47156aff000000ac");
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        BasedataEdit payRollGroup = (BasedataEdit) this.getControl("payrollgroup");
        payRollGroup.addBeforeF7SelectListener(this);

        BasedataEdit adminOrg = (BasedataEdit) this.getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);

        BasedataEdit empGroup = (BasedataEdit) this.getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);

        BasedataEdit SsalaryStyle = (BasedataEdit) this.getControl("salarycalcstyle");
        SsalaryStyle.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        // 隐藏组织（将组织与任务机构绑定，不提供给用户选择）
        this.getView().setVisible(Boolean.FALSE, new String[]{"org"});

        // 编辑状态下，才去关联上游的任务信息
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Other statuses, such as view, skip the parent lookup entirely. EDIT status therefore
        // needs a parent view whose model can be read.
        if (OperationStatus.EDIT.equals(status)) {

            // 使用父页面中的任务机构，作为本单据的组织
            IFormView parentView = this.getView().getParentView();
            DynamicObject parentData = parentView.getModel().getDataEntity(true);

            String trClass = parentData.getString("taskarrangeclass");
            // If taskarrangeclass equals "hpdi_taskrule", ignoring case, the parent's org.id is
            // used. Any other value, including null, uses morg.id instead.
            long createOrg = parentData.getLong("hpdi_taskrule".equalsIgnoreCase(trClass) ? "org.id" : "morg.id");
            // An id of 0 means the parent has no such org, so the bill's org is left unchanged.
            if (createOrg != 0) {
                this.getModel().setValue("org", createOrg);
                // Resetting the changed flag keeps this programmatic fill from marking the bill as
                // modified by the user.
                this.getModel().setDataChanged(false);
            }

            // 根据传递的数据，带出已有薪资档案的发薪组
            updateViewByHistorySalaryFile();

        }
    }
    private Long parseToLong(Object data) {
        // All param-to-Long conversion is delegated to CollaMsgVerifyBillHelper, so its rules
        // decide which inputs produce a null.
        return CollaMsgVerifyBillHelper.getInstance().parseToLong(data);
    }
    private void updateViewByHistorySalaryFile() {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        parseToLong(customParams.get("depEmpId"));
        Long depEmpBoId = parseToLong(customParams.get("depEmpBoId"));
        // The changeTime param is cast directly, so it must be a String or absent.
        String changeTimeStr = (String) customParams.get("changeTime");
        if (SWCStringUtils.isEmpty(changeTimeStr)) {
            return;
        }
        Date changeTime = null;
        try {
            // The text must match "yyyy-MM-dd HH:mm:ss". On a parse failure the error is only
            // logged, changeTime stays null, and the check below ends the pre-fill.
            changeTime = SWCDateTimeUtils.parseDate(changeTimeStr, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException ex) {
            LOGGER.info("[verifybill] par date {} error", changeTimeStr, ex);
        }
        if (depEmpBoId == null || changeTime == null) {
            return;
        }
        // The helper looks up a salary file for the business-object id as of changeTime; with none
        // found, payrollgroup stays editable and empty.
        DynamicObject existSalaryFile = CollaMsgVerifyBillHelper.getInstance().getExistSalaryFile(depEmpBoId, changeTime);
        if(existSalaryFile==null){
            return;
        }
        this.getModel().setValue("payrollgroup", existSalaryFile.getLong("payrollgroup.id"));
        // Once the payroll group comes from an existing salary file, org and payrollgroup are
        // disabled so the user cannot pair the file's group with another org.
        this.getView().setEnable(Boolean.FALSE, new String[]{"org", "payrollgroup"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();

        // Cases must match the controls registered in registerListener; any other field gets no
        // extra filters here.
        switch (name) {
            case "payrollgroup":
                addPayRollGroupFilter(event);
                break;

            case "adminorg":
                addAdminOrgFilter(event);
                break;

            case "empgroup":
                addEmpGroupFilter(event);
                break;
            case "salarycalcstyle":
                addSalaryCalcStyleFilter(event);
                break;

            default:
                break;
        }
    }

    private void addSalaryCalcStyleFilter(BeforeF7SelectEvent event) {

        List<QFilter> customQFilters = event.getCustomQFilters();

        // 数据权限
        QFilter hsasSalaryCalStyle = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_salaryfile", "salarycalcstyle");
        if (hsasSalaryCalStyle != null) {
            customQFilters.add(hsasSalaryCalStyle);
        }

        // 组织
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // Calculation styles are matched by base-data visibility for the bill's org, which
        // beforeBindData copies from the parent view.
        QFilter ctrFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle", orgId);

        QFilter countryTypeCommon = new QFilter("countrytype", "=", "1");

        // 组装
        customQFilters.add(ctrFilter.and(new QFilter("1", "=", 1).or(countryTypeCommon)));

    }

    private void addEmpGroupFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();

        // 人员组按数据权限过滤
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_salaryfile", "empgroup");
        if (dataRuleForBdProp != null) {
            customQFilters.add(dataRuleForBdProp);
        }

        // 按业务领域进行过滤
        customQFilters.add(new QFilter("bussinessfield", "=", 107010L));
    }

    private void addAdminOrgFilter(BeforeF7SelectEvent event) {
        // A null set leaves the admin-org lookup without this restriction.
        Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac", "adminorg");
        if (adminOrgSet != null) {
            event.getCustomQFilters().add(new QFilter("id", "in", adminOrgSet));
        }
    }

    /**
     * 发薪组过滤
     */
    private void addPayRollGroupFilter(BeforeF7SelectEvent event) {
        List<QFilter> customQFilters = event.getCustomQFilters();

        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_salaryfile", "payrollgroup");
        if (dataRuleForBdProp != null) {
            customQFilters.add(dataRuleForBdProp);
        }

        // 组织条件过滤
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // Payroll groups must belong to the bill's org exactly. With no org set, the id read here
        // is whatever getLong returns for the empty reference.
        customQFilters.add(new QFilter("org", "=", orgId));
    }
}
