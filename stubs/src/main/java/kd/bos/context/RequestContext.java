// Stand-in for the host platform: the current request's user, org and language, one per thread
// (a task thread takes a copy of its starter's context).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext implements java.io.Serializable {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static final RequestContext DEFAULTS = new RequestContext();

    /**
     * The user id, org id, account id and tenant id are fixed in this stub, the same on every
     * thread, unlike the host, where the context carries the signed-in user's values.
     */
    private final long currUserId = 1L;
    private final long orgId = 100000L;
    private Lang lang = Lang.zh_CN;
    private final String accountId = "standin";
    private final String tenantId = "standin";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c == null ? DEFAULTS : c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = context.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.lang = lang;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
