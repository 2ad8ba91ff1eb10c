// Stand-in for the host platform's RequestContext, written from its callers.
package kd.bos.context;

/**
 * The current user's request context. The stand-in has one user per JVM: its id comes from the
 * system property kd.user (default 1), read on every get(), so a test may switch users.
 */
public class RequestContext {

    /** Language of the request; only its name() is read. */
    public enum Lang { zh_CN, en_US }

    private final long userId;

    private RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return new RequestContext(Long.parseLong(System.getProperty("kd.user", "1")));
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getLoginIP() {
        return System.getProperty("kd.loginip", "127.0.0.1");
    }

    public String getClient() {
        return System.getProperty("kd.client", "web");
    }

    public String getAccountId() {
        return System.getProperty("kd.account", "");
    }

    public String getTenantId() {
        return System.getProperty("kd.tenant", "");
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
    }

    /** The org the user logged in under; 0 when none is set (system property kd.org). */
    public long getOrgId() {
        return Long.parseLong(System.getProperty("kd.org", "0"));
    }
}
