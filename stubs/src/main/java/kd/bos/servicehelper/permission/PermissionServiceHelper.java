// Stand-in for the host platform: permissions answered from grant rows in the store. Entity perm_userperm holds
// rows {user, org, entity, permitem} (an empty entity or permitem grants every one); with no grant rows at all the
// user may do everything. Orgs come from bos_org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class PermissionServiceHelper {
    public static final String GRANT_ENTITY = "perm_userperm";

    /** True when the store holds no grants, so that nothing is restricted. */
    public static boolean isSuperUser(long userId) {
        return Store.get().rows(GRANT_ENTITY).isEmpty();
    }

    /** The grant rows of the user for the entity and permission item. */
    private static List<Map<String, Object>> grants(long userId, String entity, String permItem) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> g : Store.get().rows(GRANT_ENTITY)) {
            if (Values.toLong(g.get("user")) == userId && matches(g.get("entity"), entity) && matches(g.get("permitem"), permItem)) {
                list.add(g);
            }
        }
        return list;
    }

    private static boolean matches(Object granted, String asked) {
        return granted == null || "".equals(granted) || asked == null || granted.toString().equals(asked);
    }

    /** Whether the user holds the permission item on the entity in any org. */
    public static boolean hasPerm(long userId, String entity, String permItem) {
        return isSuperUser(userId) || !grants(userId, entity, permItem).isEmpty();
    }

    /** All orgs with no grants in the store; else the orgs of the user's grants (a grant without org: all orgs). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> all = new ArrayList<>();
        for (Map<String, Object> org : Store.get().rows("bos_org")) {
            all.add(Values.toLong(org.get("id")));
        }
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, all);
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (Map<String, Object> g : grants(userId, entity, permItem)) {
            if (Values.isEmptyId(g.get("org"))) {
                return new HasPermOrgResult(true, all);
            }
            orgs.add(Values.toLong(g.get("org")));
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }
}
