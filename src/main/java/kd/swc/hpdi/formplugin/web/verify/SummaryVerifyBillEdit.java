/*
 * Limits the org and morg lookups on this bill form to the orgs the current user may access for
 * hpdi_summaryvbill in the hpdi app. After a successful donothing_createtask operation, the form
 * refreshes itself.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public class SummaryVerifyBillEdit extends SWCCoreBaseBillEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        BasedataEdit orgControl = this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
        BasedataEdit mOrgControl = this.getControl("morg");
        mOrgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Both org fields share one filter, and the names are matched without regard to case.
        if ("org".equalsIgnoreCase(name) || "morg".equalsIgnoreCase(name)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // 管理组织的权限
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper
                    .getPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()),
                            "hpdi", "hpdi_summaryvbill");
            // A user with permission on every org returns here, so the lookup lists all orgs.
            if (permOrgs.hasAllOrgPerm()) {
                return;
            }
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            // The records in these lookups are orgs, so their own id is matched against the
            // permitted org ids.
            customQFilters.add(new QFilter("id", "in", hasPermOrgs));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("donothing_createtask".equalsIgnoreCase(key)) {
            OperationResult operationResult = args.getOperationResult();
            // Only a successful task creation triggers the refresh; a failed one leaves the view
            // as it is.
            if (operationResult.isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }
    }
}
