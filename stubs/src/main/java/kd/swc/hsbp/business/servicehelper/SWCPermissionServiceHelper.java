// Stand-in for the neighbouring module kd.swc.hsbp: the payroll apps' permission answers over the host's
// PermissionServiceHelper (grant rows in perm_userperm; none at all: everything allowed). The stand-in has no
// data rules, so the data rule filters are empty.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class SWCPermissionServiceHelper {
    private static long user() {
        return RequestContext.get().getCurrUserId();
    }

    /** A filter every row passes. */
    private static QFilter all() {
        return QFilter.of("1 = 1");
    }

    public static boolean isSuperUser() {
        return PermissionServiceHelper.isSuperUser(user());
    }

    public static boolean hasPerm(long userId, String entity, String permItem) {
        return PermissionServiceHelper.hasPerm(userId, entity, permItem);
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return PermissionServiceHelper.hasPerm(userId, entity, permItem);
    }

    /** Throws when the user holds no permission on the view's form any more. */
    public static void checkCancelDataAndFunctionRightWithException(IFormView view, boolean checkData) {
        if (view == null || isSuperUser()) {
            return;
        }
        String formId = view.getFormShowParameter().getFormId();
        if (!PermissionServiceHelper.hasPerm(user(), formId, null)) {
            throw new KDBizException("无“" + formId + "”的权限，请联系管理员。");
        }
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        return PermissionServiceHelper.getAllPermOrgs(user(), appId, entity, null);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(user(), appId, entity, permItem);
    }

    public static HasPermOrgResult getPermOrgs(Long userId, String appId, String entity) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, null);
    }

    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(user(), appId, entity, permItem);
    }

    /** The user's current org when it holds the permission there, else the first permitted org, or null. */
    public static Long getCurUserHasPermOrg(String orgViewType, String appId, String entity, String permItem) {
        HasPermOrgResult result = getPermOrgs(orgViewType, appId, entity, permItem);
        long current = RequestContext.get().getOrgId();
        if (result.hasAllOrgPerm() || result.getHasPermOrgs().contains(current)) {
            return current;
        }
        return result.getHasPermOrgs().isEmpty() ? null : result.getHasPermOrgs().get(0);
    }

    /** The permitted admin orgs, or null when every org is permitted. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem, String prop) {
        HasPermOrgResult result = getPermOrgs(appId, entity, permItem);
        return result.hasAllOrgPerm() ? null : new LinkedHashSet<>(result.getHasPermOrgs());
    }

    /** The permitted business data dimensions (grant rows with a bizdatadim), or null when they are not restricted. */
    public static Set<Long> getBizDataDimSetByPermItem(String appId, String entity, String permItem) {
        if (isSuperUser()) {
            return null;
        }
        Set<Long> dims = new LinkedHashSet<>();
        for (Map<String, Object> g : Store.get().rows(PermissionServiceHelper.GRANT_ENTITY)) {
            if (Values.toLong(g.get("user")) == user() && entity.equals(g.get("entity")) && !Values.isEmptyId(g.get("bizdatadim"))) {
                dims.add(Values.toLong(g.get("bizdatadim")));
            }
        }
        return dims.isEmpty() ? null : dims;
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        return new ArrayList<>();
    }

    public static QFilter getDataRuleForBdProp(String appId, String entity, String prop) {
        return null;
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop, String permItem) {
        return null;
    }

    /** Base data usable by an org: the stand-in has no control strategies, so every row. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return all();
    }

    /** Base data usable by any of the orgs: every row, as above. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeOwn) {
        return all();
    }

    /** Rows of the base data entity created by a permitted org; every row when every org is permitted. */
    public static QFilter getOrgFilterByOrgPerm(String appId, String entity, String permItem, String baseDataEntity) {
        HasPermOrgResult result = getPermOrgs(appId, entity, permItem);
        return result.hasAllOrgPerm() ? all() : new QFilter("createorg", "in", result.getHasPermOrgs());
    }

    /** The employee groups of the app (rows of hsbs_empgroup, which the empgroup fields list), all of them with no grants. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : Store.get().rows("hsbs_empgroup")) {
            ids.add(Values.toLong(row.get("id")));
        }
        return ids;
    }
}
