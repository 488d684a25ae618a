// Stand-in for the host platform's request context: the current user of this process.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    /**
     * Fixed for the whole process by the system property kd.userid (1 when unset), unlike the
     * platform's context, which holds the signed-in user of each request.
     */
    private final long currUserId = Long.getLong("kd.userid", 1L);

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
