package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.thread.ThreadTruck;
import kd.bos.util.CoreConstants;

/**
 * Puts the request context's identity on the thread (ThreadTruck "rcinfo"), where the log
 * appenders pick it up for each event.
 */
public class RequestContextThreadBinder {

	public static void bind(RequestContext rc) {
		if (rc == null) {
			ThreadTruck.remove(CoreConstants.KEY_REQUESTCONTEXT_INFO);
			return;
		}
		Map<String, String> info = new HashMap<>();
		info.put(RequestContext.key_tenantId, rc.getTenantId());
		info.put("accountId", rc.getAccountId());
		info.put(RequestContext.key_userId, rc.getUserId());
		info.put(RequestContext.key_requestId, rc.getRequestId());
		info.put("traceId", rc.getTraceId());
		ThreadTruck.put(CoreConstants.KEY_REQUESTCONTEXT_INFO, info);
	}
}
