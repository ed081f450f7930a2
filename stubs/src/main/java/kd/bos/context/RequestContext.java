// Stand-in for the host platform: the current request's user, org and language, one per thread
// (a task thread takes a copy of its starter's context).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static RequestContext defaults = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 100000L;
    private String userName = "user";
    private Lang lang = Lang.zh_CN;
    private String accountId = "standin";
    private String tenantId = "standin";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c == null ? defaults : c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Sets the context that requests without their own one use. */
    public static void setDefault(RequestContext context) {
        defaults = context;
    }

    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = context.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.userName = userName;
        c.lang = lang;
        c.accountId = accountId;
        c.tenantId = tenantId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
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
