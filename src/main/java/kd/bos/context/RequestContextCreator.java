/*
 * Builds RequestContext objects for each kind of entry point (web request, stored session, batch
 * schedule, preheat, TripSI and third-party MQ), filling tenant, account, user, language and trace
 * fields. Most of these builders end by handing the context to RequestContextThreadBinder.bind.
 * For hand-off across MQ or a thread pool, createForMQ and createForThreadPool copy the calling
 * thread's context into a fresh one. The receiving side must then call the matching restore
 * method, which attaches a trace id and rebinds the copy. The methods keep no shared state between
 * calls.
 */
package kd.bos.context;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import kd.bos.SessionIdUtils;
import kd.bos.lang.Lang;
import kd.bos.session.SessionInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.url.UrlService;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 *创建和恢复RequstContext对象的工具类
 */
public class RequestContextCreator {

	/**
	 * 仅创建RequestContext并设置Session,其他信息无法确定
	 * 
	 * @param sessionId
	 * @return 返回创建的RequestContext对象
	 */
	public static RequestContext createOnlySession(String sessionId) {

		// The context is returned unbound, so the caller must bind or pass it on itself.
		RequestContext rc = RequestContext.create();
		rc.setGlobalSessionId(sessionId);

		return rc;
	}
	
	/**
	 * 创建批处理的RequestContext
	 * 
	 * @param tenantId
	 * @param userId
	 */
	public static void createBatch(String tenantId, String userId) {
		// Delegates with a null account id, so the bound context ends up with orgId 0 and a null
		// Lang through the three-argument overload.
		createBatch(tenantId, null, userId);
	}
	
	/**
	 * 创建TripSI使用的RequestContext
	 * 
	 * @param tenantId
	 * @param accountId
	 * @param userId
	 */
	public static void createForTripSI(String tenantId, String accountId, String userId) {
		// Reuses whatever trace id is current on this thread; no new id is created here, unlike
		// createFor3RDMQ and restore.
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = "TripSI";
		String client = "TRIPSI";

		RequestContext rc = RequestContext.create(true);
		rc.setUserAgent(userAgent);
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);
		// A new session id is generated per call instead of being taken from any caller.
		rc.setGlobalSessionId(SessionIdUtils.newSessionId());

		RequestContextThreadBinder.bind(rc);
	}

	/**
	 * 创建预热使用的RequestContext
	 * 
	 * @param tenantId
	 * @param accountId
	 */
	public static void createForPreheat(String tenantId, String accountId) {
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = "Preheat";
		String client = "batch";

		RequestContext rc = RequestContext.create(true);
		rc.setUserAgent(userAgent);
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		// The tenant code is set equal to the tenant id, as in createBatch, and no user id is set
		// for preheat.
		rc.setTenantCode(tenantId);
		rc.setAccountId(accountId);
		rc.setGlobalSessionId(SessionIdUtils.newSessionId());

		RequestContextThreadBinder.bind(rc);
	}

	/**
	 * 创建第三方集成MQ使用的RequestContext
	 * 
	 * @param tenantId
	 * @param accountId
	 * @param userId
	 */
	public static void createFor3RDMQ(String tenantId, String accountId, String userId, Lang lang) {
		// Creates a new trace id instead of reusing the current one, so each third-party MQ
		// context starts its own trace.
		String traceId = TraceIdUtil.createTraceIdString();
		String client = "MQ";

		RequestContext rc = RequestContext.create(true);
		rc.setUserAgent("MQ");
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);
		rc.setLang(lang);
		rc.setGlobalSessionId(SessionIdUtils.newSessionId());

		RequestContextThreadBinder.bind(rc);
	}

	/**
	 * 创建批处理的RequestContext
	 * 
	 * @param tenantId
	 * @param accountId
	 * @param userId
	 */
	public static void createBatch(String tenantId, String accountId, String userId) {
		// Passes orgId 0 and a null Lang for the organisation and language that this overload does
		// not take.
		createBatch(tenantId, accountId, userId, 0, null);
	}

	/**
	 * 创建批处理的RequestContext
	 * 
	 * @param tenantId
	 * @param accountId
	 * @param userId
	 * @param orgId
	 * @param lang
	 */
	public static void createBatch(String tenantId, String accountId, String userId, long orgId, Lang lang) {

		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = "Schedule";
		String client = "batch";

		RequestContext rc = RequestContext.create(true);
		rc.setUserAgent(userAgent);
		rc.setClient(client);
		rc.setTraceId(traceId);
		rc.setTenantId(tenantId);
		rc.setTenantCode(tenantId);
		rc.setAccountId(accountId);
		rc.setUserId(userId);
		rc.setOrgId(orgId);
		rc.setLang(lang);
		rc.setGlobalSessionId(SessionIdUtils.newSessionId());

		RequestContextThreadBinder.bind(rc);
	}

	/**
	 * 拷贝创建一个RequestContext，用于MQ传递Context
	 * 
	 * @return
	 */
	public static RequestContext createForMQ() {
		// Reads the context bound to the calling thread; if none is bound, the empty context from
		// create(false) is returned with no fields copied.
		RequestContext current = RequestContext.get();
		RequestContext rc = RequestContext.create(false);
		if (current != null) {
			rc.setClient("MQ");
			rc.setUserAgent("MQ");

			// 需要传递的内容
			rc.setTenantId(current.getTenantId());
			rc.setAccountId(current.getAccountId());
			rc.setUserId(current.getUserId());
			rc.setOrgId(current.getOrgId());

			// The session id is copied, not regenerated, so the consumer works under the
			// producer's session.
			rc.setGlobalSessionId(current.getGlobalSessionId());
			rc.setTenantCode(current.getTenantCode());

			rc.setLang(current.getLang());
			rc.setTenantInfo(current.getTenantInfo());
			rc.setUserName(current.getUserName());
			rc.setUserOpenId(current.getUserOpenId());
			rc.setUserType(current.getUserType());
			rc.setYzjAppId(current.getYzjAppId());
			rc.setYzjAppTicket(current.getYzjAppTicket());
			// The trace id is not copied; restoreForMQ assigns one on the receiving side.
			rc.setUid(current.getUid());
		}

		return rc;
	}

	/**
	 * 拷贝创建一个RequestContext，用于ThreadPool传递Context
	 * 
	 * @return
	 */
	public static RequestContext createForThreadPool() {
		RequestContext current = RequestContext.get();
		RequestContext rc = RequestContext.create(false);
		if (current != null) {
			rc.setClient("ThreadPool");
			// The user agent is cleared rather than copied, and the client is marked ThreadPool;
			// the copied fields otherwise match createForMQ.
			rc.setUserAgent(null);

			// 需要传递的内容
			rc.setTenantId(current.getTenantId());
			rc.setAccountId(current.getAccountId());
			rc.setUserId(current.getUserId());
			rc.setOrgId(current.getOrgId());

			rc.setGlobalSessionId(current.getGlobalSessionId());
			rc.setTenantCode(current.getTenantCode());

			rc.setLang(current.getLang());
			rc.setTenantInfo(current.getTenantInfo());
			rc.setUserName(current.getUserName());
			rc.setUserOpenId(current.getUserOpenId());
			rc.setUserType(current.getUserType());
			rc.setYzjAppId(current.getYzjAppId());
			rc.setYzjAppTicket(current.getYzjAppTicket());
			rc.setUid(current.getUid());
		}

		return rc;
	}

	/**
	 * 恢复MQ传递的RequestContext，并重新绑定到当前线程
	 * 
	 * @param rc
	 */
	public static void restoreForMQ(RequestContext rc) {
		restore(rc);
	}

	/**
	 * 恢复ThreadPool传递的RequestContext，并重新绑定到当前线程
	 * 
	 * @param rc
	 */
	public static void restoreForThreadPool(RequestContext rc) {
		restore(rc);
	}

	/**
	 * Shared by both restore entry points. It keeps the receiving thread's current trace id, or
	 * creates one when none is current.
	 */
	private static void restore(RequestContext rc) {
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		if (traceId == null) {
			traceId = TraceIdUtil.createTraceIdString();
		}
		rc.setTraceId(traceId);

		// copyAndSet runs before bind, and both see rc with the trace id already set above.
		RequestContext.copyAndSet(rc);
		RequestContextThreadBinder.bind(rc);
	}

	/**
	 * 创建Request
	 * 
	 * @param request
	 * @param globalSessionId
	 * @param sessionInfo
	 */
	public static void create(HttpServletRequest request, String globalSessionId, SessionInfo sessionInfo) {
		// The same trace id is also stored as the request id below.
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		String userAgent = request.getHeader("User-Agent");
		String client = "web";

		RequestContext rc = RequestContext.create();

		// When the URL carries a tenant alias, the front-end root path becomes that alias: for
		// example, alias acme gives /acme in place of the servlet context path.
		String contextPath = request.getContextPath();
		String tenantAlias = UrlService.getTenantCode(request);
		if (!StringUtils.isEmpty(tenantAlias)) {
			contextPath = String.format("/%s", tenantAlias);
		}

		// 前端URL根路径
		rc.setClientContextPath(contextPath);
		rc.setTenantCode(tenantAlias);

		// 系统URL全路径
		rc.setClientFullContextPath(RevProxyUtil.getURLContextPath(request));

		// 用户访问URL
		String requestUrl = request.getRequestURL().toString();
		if (!StringUtils.isEmpty(requestUrl) && "1".equalsIgnoreCase(request.getHeader("https"))
				&& requestUrl.startsWith("http://")) {
			requestUrl = requestUrl.replaceFirst("http:", "https:");
		}
		rc.setClientUrl(requestUrl);

		rc.setGlobalSessionId(globalSessionId);

		rc.setTenantId(sessionInfo.getTenantId());
		rc.setSandboxId(sessionInfo.getSandboxId());
		rc.setAccountId(sessionInfo.getAccountId());
		rc.setClient(client);
		rc.setUserAgent(userAgent);

		rc.setUserId(sessionInfo.getUserId());
		rc.setUserName(sessionInfo.getUserName());
		rc.setUserOpenId(sessionInfo.getUserOpenId());
		rc.setUserType(sessionInfo.getUserType());
		// An empty org id maps to 0. A non-numeric one makes Long.valueOf throw
		// NumberFormatException, so the method exits before the context is bound.
		rc.setOrgId(StringUtils.isEmpty(sessionInfo.getOrgId()) ? 0 : Long.valueOf(sessionInfo.getOrgId()));

		rc.setTraceId(traceId);
		rc.setRequestId(traceId);

		rc.setLoginIP(NetAddressUtils.getRemoteHost(request));
		// The login time is formatted in the JVM default time zone with second precision.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rc.setLoginTime(df.format(new Date()));
		
		rc.setYzjAppId(sessionInfo.getYzjAppId());
		rc.setYzjAppTicket(sessionInfo.getYzjAppTicket());
		rc.setUid(sessionInfo.getUid());
		
		rc.setLoginOrg(sessionInfo.getLoginOrg());

		// The language match ignores case: zh_TW gives Lang.zh_TW, en or en_US gives Lang.en_US,
		// and anything else, including null, keeps Lang.defaultLang().
		Lang lang = Lang.defaultLang();
		String sessionLang = sessionInfo.getLanguage();
		if ("zh_TW".equalsIgnoreCase(sessionLang)) {
			lang = Lang.zh_TW;
		} else if ("en".equalsIgnoreCase(sessionLang) || "en_US".equalsIgnoreCase(sessionLang)) {
			lang = Lang.en_US;
		}
		rc.setLang(lang);

		rc.setAccountId(sessionInfo.getAccountId());

		RequestContextThreadBinder.bind(rc);
	}

	/**
	 * Builds and binds a context from a stored session alone, without an HTTP request, so no URLs,
	 * login IP or user agent are set and the tenant code is taken from the tenant id. The client
	 * argument is only a fallback, replaced whenever the session holds a non-empty client of its
	 * own. Unlike create, an empty current trace id is replaced by a newly created one. Org id and
	 * language follow the same rules as create.
	 */
	public static void createForOnlySesssion(String globalSessionId, SessionInfo sessionInfo, String client) {
		String traceId = TraceIdUtil.getCurrentTraceIdString();
		if (StringUtils.isEmpty(traceId)) {
			traceId = TraceIdUtil.createTraceIdString();
		}

		RequestContext rc = RequestContext.create();

		String tenantAlias = sessionInfo.getTenantId();
		rc.setTenantCode(tenantAlias);

		rc.setGlobalSessionId(globalSessionId);

		rc.setTenantId(sessionInfo.getTenantId());
		rc.setSandboxId(sessionInfo.getSandboxId());
		rc.setAccountId(sessionInfo.getAccountId());
		
		if(StringUtils.isNotEmpty(sessionInfo.getClient())){
			client = sessionInfo.getClient();
		}
		rc.setClient(client);

		rc.setUserId(sessionInfo.getUserId());
		rc.setUserName(sessionInfo.getUserName());
		rc.setUserOpenId(sessionInfo.getUserOpenId());
		rc.setUserType(sessionInfo.getUserType());
		rc.setOrgId(StringUtils.isEmpty(sessionInfo.getOrgId()) ? 0 : Long.valueOf(sessionInfo.getOrgId()));

		rc.setTraceId(traceId);
		rc.setRequestId(traceId);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rc.setLoginTime(df.format(new Date()));

		rc.setYzjAppId(sessionInfo.getYzjAppId());
		rc.setYzjAppTicket(sessionInfo.getYzjAppTicket());
		rc.setUid(sessionInfo.getUid());
		
		rc.setLoginOrg(sessionInfo.getLoginOrg());

		Lang lang = Lang.defaultLang();
		String sessionLang = sessionInfo.getLanguage();
		if ("zh_TW".equalsIgnoreCase(sessionLang)) {
			lang = Lang.zh_TW;
		} else if ("en".equalsIgnoreCase(sessionLang) || "en_US".equalsIgnoreCase(sessionLang)) {
			lang = Lang.en_US;
		}
		rc.setLang(lang);
		rc.setAccountId(sessionInfo.getAccountId());

		RequestContextThreadBinder.bind(rc);
	}
}
