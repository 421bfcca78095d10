/*
 * Carries the calling thread's request context into parallel workers through reflection on
 * kd.bos.context.RequestContext. init must run on the originating thread to capture the context;
 * setup installs that same object on a worker and clear sets the worker's context back to null.
 * Reflection failures are logged, not thrown, except when init finds no context.
 */
package kd.bos.db;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParallelExecuteContext;

class RequestParallelExecuteContext implements ParallelExecuteContext {
    private static Log logger = LogFactory.getLog(RequestParallelExecuteContext.class);
    private static Class<?> requestContextCls;
    private static Method requestContext_get;
    private static Method requestContext_set;
    static {
        try {
            requestContextCls = Class.forName("kd.bos.context.RequestContext");
            requestContext_get = requestContextCls.getMethod("get");
            requestContext_set = requestContextCls.getMethod("set", requestContextCls);
        } catch (Exception e) {
            // Initialization failure is only logged; the method fields stay null, so init's invoke
            // then fails, rc stays null and init throws.
            logger.error(e);
        }
    }

    /**
     * Passed as the whole argument array, so set receives one null argument instead of an empty
     * argument list.
     */
    private static final Object[] nullParameters = new Object[]{null};

    private Object rc;

    @Override
    public void init() {
        try {
            rc = requestContext_get.invoke(null);
        } catch (Exception e) {
            logger.error(e);
        }
        // Whether the lookup returned null or failed, a missing context stops the parallel run
        // here instead of letting workers run without one.
        if (rc == null) {
            IllegalThreadStateException e = new IllegalThreadStateException("RequestContext为空，请检查线程环境是否正确。");
            logger.error(e);
            throw e;
        }
    }

    @Override
    public void setup() {
        try {
            // Installs the captured object itself, so all workers share one context instance.
            requestContext_set.invoke(null, rc);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    @Override
    public void clear() {
        try {
            requestContext_set.invoke(null, nullParameters);
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
