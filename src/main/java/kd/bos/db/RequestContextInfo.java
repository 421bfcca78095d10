/*
 * Snapshots the tenant and account of the current request and can recreate a request context with
 * them on another thread. Everything goes through reflection on kd.bos.context.RequestContext,
 * resolved once in the static block. get caches a snapshot per thread and rebuilds it when the
 * thread's context object changes. setupThreadRequestContext creates a new context and copies both
 * IDs into it.
 */
package kd.bos.db;

import java.lang.reflect.Method;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.exception.ExceptionUtil;

public class RequestContextInfo {
    private static Method requestContext_get;
    private static Method requestContext_setTenantId;
    private static Method requestContext_getTenantId;
    private static Method requestContext_setAccountId;
    private static Method requestContext_getAccountId;
    private static Method requestContext_createAndSet;
    static {
        try {
            Class<?> requestContextCls = Class.forName("kd.bos.context.RequestContext");
            requestContext_getTenantId = requestContextCls.getMethod("getTenantId");
            requestContext_getAccountId = requestContextCls.getMethod("getAccountId");
            requestContext_setTenantId = requestContextCls.getMethod("setTenantId", String.class);
            requestContext_setAccountId = requestContextCls.getMethod("setAccountId", String.class);
            requestContext_get = requestContextCls.getMethod("get");
            requestContext_createAndSet = requestContextCls.getMethod("create", boolean.class);
        } catch (Exception e) {
            // A missing class or method makes class initialization itself fail, so no member of
            // this class is usable afterwards.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    // 仅同一次请求，缓存RequestContextInfo，请求变化，RequestContextInfo会重新构造
    private static final ThreadLocal<RequestContextInfo> th = ThreadLocals.create();
    public static RequestContextInfo get() {
        try {
            Object rc = requestContext_get.invoke(null);
            if (rc == null) {
                IllegalThreadStateException e = new IllegalThreadStateException("RequestContext为空，请检查线程环境是否正确。");
                throw e;
            }
            RequestContextInfo ret = th.get();
            // Identity comparison: a different context object on the same thread forces a fresh
            // snapshot even when its IDs are equal.
            if (ret == null || ret.rc != rc) {
                ret = new RequestContextInfo(
                        (String) requestContext_getTenantId.invoke(rc),
                        (String) requestContext_getAccountId.invoke(rc));
                // Only snapshots built by get carry the context reference; ones made with the
                // public constructor keep it null and are never reused by the cache check.
                ret.rc = rc;
                th.set(ret);
            }
            return ret;
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    private Object rc;

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Object setupThreadRequestContext() {
        try {
            // create is invoked with true; the returned context then receives this snapshot's
            // tenant and account.
            Object rc = requestContext_createAndSet.invoke(null, true);
            requestContext_setTenantId.invoke(rc, tenantId);
            requestContext_setAccountId.invoke(rc, accountId);
            return rc;
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // For example tenant "t1" and account "a1" print as "t1#a1".
        return tenantId + "#" + accountId;
    }
}
