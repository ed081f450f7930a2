// Stand-in for the host platform: the org tree of bos_org rows; the root is the org without a parent.
package kd.bos.servicehelper.org;

import java.util.Map;

import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class OrgUnitServiceHelper {
    /** The first org without a parent, or the fixed root id 100000 when bos_org is empty. */
    public static long getRootOrgId() {
        for (Map<String, Object> org : Store.get().rows("bos_org")) {
            if (Values.isEmptyId(org.get("parent"))) {
                return Values.toLong(org.get("id"));
            }
        }
        return 100000L;
    }
}
