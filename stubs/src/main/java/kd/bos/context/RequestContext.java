// Stand-in for the host platform, written from this project's calls.
package kd.bos.context;

/** The signed-in user and current org; tests and the example set them. */
public class RequestContext {
    /**
     * One shared instance for every thread here, where the platform keeps a separate context for
     * each request.
     */
    private static final RequestContext CONTEXT = new RequestContext();
    private long userId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
