/*
 * Holds the data of one user request (tenant, user, session, language, trace and client details)
 * and binds it to the current thread through a ThreadLocal. The static create, get, set and
 * getOrCreate methods manage that binding. copy and copyAndSet build a detached or newly bound
 * context that shares the source's values but gets a fresh trace id. A static initializer makes
 * the platform's language lookup read the current thread's context. Equality and hashing depend
 * only on tenantInfo. tenantId and tenantInfo can each be set once. Language, tenant info and
 * audit are created lazily on first read.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.audit.Audit;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.debug.DebugInfo;
import kd.bos.lang.Lang;
import kd.bos.lang.LangHolder;
import kd.bos.tenant.TenantInfo;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 用户请求的上下文。比如：当前用户 等。
 *
 */
public class RequestContext implements Serializable {

	private static final long serialVersionUID = 6680111403720606502L;

	public static final String key_tenantId = "tenantId";
	public static final String key_userId = "userId";
	public static final String key_userName = "userName";
	public static final String key_userOpenId = "userOpenId";
	public static final String key_userType = "userType";
	public static final String key_orgId = "orgId";
	public static final String key_loginTime = "loginTime";
	public static final String key_loginIP = "loginIP";
	public static final String key_sandboxId = "sandboxId";
	public static final String key_uId = "uid";// 一码通账户Id
	public static final String key_requestId = "requestId";

	/** 访问端标识 */
	public static final String key_client = "client";
	/** agent */
	public static final String key_userAgent = "userAgent";

	/**当前访问页面地址*/
	public static final String key_clientUrl = "clientUrl";
	
	/**
	 * Placeholder that convertTenantURL replaces with tenantCode.
	 */
	private static final String keyword_tenantCode = "{tenantCode}";
	/**
	 * 请求标识
	 */
	private String requestId;
	/**
	 * 调用链路跟踪id
	 */
	private String traceId;
	/**
	 * 沙箱id
	 */
	private String sandboxId;
	/**
	 * 访问端标识
	 */
	private String client;
	/**
	 * 浏览器的user-agent
	 */
	private String userAgent;
	/**
	 * 全局会话id
	 */
	private String globalSessionId;
	/**
	 * 本地会话id
	 */
	private String localSessionId;
	/**
	 * 当前租户序列号
	 */
	private String tenantId;
	/**
	 * 当前租户编码
	 */
	private String tenantCode;
	/**
	 * 当前用户id
	 */
	private String userId;
	/**
	 * 当前主组织
	 */
	private long orgId;
	/**
	 * 当前用户名字
	 */
	private String userName;
	/**
	 * 开放平台用户的id
	 */
	private String userOpenId;
	/**
	 * 用户类型
	 */
	private String userType;
	/**
	 * 请求该服务时的上下文地址
	 */
	private String clientFullContextPath;
	/**
	 * 请求该服务时的上下文地址
	 */
	private String clientContextPath;
	/**
	 * 当前页面地址
	 */
	private String clientUrl;

	/** 多语 */
	private Lang lang;
	/**
	 * 当前租户信息（租户id，名称）
	 */
	private TenantInfo tenantInfo;

	/** 登录ip */
	private String loginIP;
	/** 登录时间 */
	private String loginTime;
	/** 调试信息 */
	private DebugInfo debugInfo;
	/** 数据审计发起及关联关系的记录 */
	private Audit audit;
	/** 云之家应用id */
	private String yzjAppId;
	/** 云之家应用票据 */
	private String yzjAppTicket;
	/** MQ分布式事物id */
	private String xid;
	/** 分布式事物内的 步长 */
	private int xidStep;
	/**沙箱账体id*/
	private String accountId;
	/** 调用方传来的一码通id */
	private String uid;
	/** 登录组织 */
	private String loginOrg;

	static {
		// Runs once when the class loads; afterwards Lang lookups use the language of the context
		// bound to the calling thread, or the default when none is bound.
		Lang.setHolder(new LangHolder() {

			@Override
			public Lang get() {
				RequestContext ctx = RequestContext.get();
				// ctx.getLang also stores the default into the context when its language is unset.
				return (ctx == null) ? Lang.defaultLang() : ctx.getLang();
			}
		});
	}

	/**
	 * Builds an unbound context with the source's values; a null source yields an empty context.
	 * xid, xidStep, audit and loginOrg are not copied.
	 */
	public static RequestContext copy(RequestContext rc) {
		RequestContext copy = RequestContext.create(false);
		if (rc != null) {
			copy.requestId = rc.requestId;
			// The copy gets a new trace id instead of the source's, so work under it is traced
			// separately.
			copy.traceId = TraceIdUtil.createTraceIdString();
			copy.sandboxId = rc.sandboxId;
			copy.client = rc.client;
			copy.userAgent = rc.userAgent;
			copy.globalSessionId = rc.globalSessionId;
			copy.localSessionId = rc.localSessionId;
			copy.tenantId = rc.tenantId;
			copy.tenantCode = rc.tenantCode;
			copy.userId = rc.userId;
			copy.orgId = rc.orgId;
			copy.userName = rc.userName;
			copy.userOpenId = rc.userOpenId;
			copy.userType = rc.userType;
			copy.clientFullContextPath = rc.clientFullContextPath;
			copy.clientContextPath = rc.clientContextPath;
			copy.clientUrl = rc.clientUrl;
			// Object fields such as lang, tenantInfo and debugInfo are assigned by reference, so
			// the copy shares those objects and equals the source whenever tenantInfo matches.
			copy.lang = rc.lang;
			copy.tenantInfo = rc.tenantInfo;
			copy.loginIP = rc.loginIP;
			copy.loginTime = rc.loginTime;
			copy.debugInfo = rc.debugInfo;
			copy.yzjAppId = rc.yzjAppId;
			copy.yzjAppTicket = rc.yzjAppTicket;
			copy.accountId = rc.accountId;
			copy.uid = rc.uid;
		}
		return copy;
	}

	/**
	 * Binds the copy to the calling thread's ThreadLocal and passes the original context, not the
	 * copy, to RequestContextThreadBinder.bind.
	 */
	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = RequestContext.copy(rc);
		RequestContext.set(copy);
		RequestContextThreadBinder.bind(rc);
		return copy;
	}

	public int getXidStep()
	{
		return xidStep;
	}
	public void setXidStep(int xidStep)
	{
		this.xidStep = xidStep;
	}
	public String getXid()
	{
		return xid;
	}
	public void setXid(String xid)
	{
		this.xid = xid;
	}
	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	
    public String getUserOpenId() {
        return this.userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
		this.userOpenId = userOpenId;
	}

	/**
	 * One context per thread; a plain ThreadLocal, so threads started from here do not see it
	 * unless it is passed and set there.
	 */
	private static ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();

	public static RequestContext create() {
		return create(true);
	}

	/**
	 * With setCurrent false the context is not bound, and get on this thread still returns any
	 * earlier context.
	 */
	public static RequestContext create(boolean setCurrent) {
		RequestContext rc = new RequestContext();
		if (setCurrent) {
			current.set(rc);
		}
		return rc;
	}

	public static RequestContext get() {
		return current.get();
	}

	/**
	 * Creates and binds a new context only when none is bound, so repeated calls on one thread
	 * return the same instance.
	 */
	public static RequestContext getOrCreate() {
		RequestContext rc = get();
		if (rc == null) {
			rc = create();
		}
		return rc;
	}

	public static void set(RequestContext rc) {
		current.set(rc);
	}

	/**
	 * Private, so instances come only from create and copy.
	 */
	private RequestContext() {
	}

	public String getRequestId() {
		return this.requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public boolean isSandbox() {
		return false;
	}

	/**实际上是accountId*/
	@Deprecated
	public String getSandboxId() {
		// Returns accountId, not the sandboxId field.
		return getAccountId();
	}

	@Deprecated
	public void setSandboxId(String sandboxId) {
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getGlobalSessionId() {
		return this.globalSessionId;
	}

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}

	public String getLocalSessionId() {
		return this.localSessionId;
	}

	public void setLocalSessionId(String localSessionId) {
		this.localSessionId = localSessionId;
	}

	/**
	 * get current tenant id
	 */
	public String getTenantId() {
		return this.tenantId;
	}

	public void setTenantId(String tenantId) {
		// Throws once any non-null id is stored, even when the new value is the same; while the
		// field is null it can be set again.
		if (this.tenantId != null) {
			throw new RuntimeException("can't reset the tenantId");
		}
		this.tenantId = tenantId;
	}

	/**
	 * get current user id
	 */
	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * get current user name
	 */
	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	
	/**
	 * 当前页面URL
	 * @return URL地址
	 */
	public String getClientUrl() {
		return clientUrl;
	}

	/**
	 * 设置当前页面URL
	 * @param clientUrl 地址
	 */
	public void setClientUrl(String clientUrl) {
		this.clientUrl = clientUrl;
	}
	
	/**
	 * get client's full context path
	 */
	public String getClientFullContextPath() {
		return clientFullContextPath;
	}

	public void setClientFullContextPath(String clientFullContextPath) {
		this.clientFullContextPath = clientFullContextPath;
	}

	@Deprecated
	public String getClientContextPath() {
		return clientContextPath;
	}

	@Deprecated
	public void setClientContextPath(String clientContextPath) {
		this.clientContextPath = clientContextPath;
	}

	@Deprecated
	public String getId() {
		// Reads the tenantInfo field directly, so unlike getTenantInfo it does not build a
		// TenantInfo on demand.
		return tenantInfo.getId();
	}

	@Deprecated
	public void setId(String id) {
		tenantInfo.setId(id);
	}

	@Deprecated
	public String getName() {
		return tenantInfo.getName();
	}

	@Deprecated
	public void setName(String name) {
		tenantInfo.setName(name);
	}

	@Deprecated
	public String getTenantOrgid() {
		// Resolves the account from accountId and the tenant id and returns its organisation
		// number.
		Account account = AccountUtils.getCorrectAccount(this.accountId, this.tenantInfo.getId());
		return account.getYzjOrgNo();
	}

    public long getOrgId() {
        return orgId;
    }
    
    public void setOrgId(long orgid) {
        this.orgId = orgid;
    }

	@Override
	public int hashCode() {
		// Delegates to tenantInfo, as equals does; 0 while it is unset.
		return Objects.hashCode(tenantInfo);
	}

	public Lang getLang() {
		// The default language is stored on first read, so later reads return that same object
		// until setLang replaces it.
		if (this.lang == null) {
			this.lang = Lang.defaultLang();
		}
		return this.lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public TenantInfo getTenantInfo() {
		// Builds a TenantInfo passing tenantId as both constructor arguments. Once this runs,
		// setTenantInfo throws, so setTenantInfo must be called before any getTenantInfo or
		// toString call.
		if (this.tenantInfo == null) {
			this.tenantInfo = new TenantInfo(this.tenantId, this.tenantId);
		}
		return this.tenantInfo;
	}

	public void setTenantInfo(TenantInfo tenantInfo) {
		// Set-once rule like setTenantId; the lazy creation in getTenantInfo also counts as set.
		if (this.tenantInfo != null) {
			throw new RuntimeException("can't reset the tenantInfo");
		}
		this.tenantInfo = tenantInfo;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RequestContext)) {
			return false;
		}
		// Compares only tenantInfo, so contexts for different users of the same tenant are equal,
		// and two contexts with no tenantInfo are equal.
		return Objects.equals(this.tenantInfo, ((RequestContext) obj).tenantInfo);
	}

	@Override
	public String toString() {
		// Goes through getTenantInfo, so printing or logging a context also creates its TenantInfo
		// and blocks a later setTenantInfo.
		return getTenantInfo().toString();
	}

	public DebugInfo getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(DebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}

	public Audit getAudit() {
		// Created with the trace id at first call; later setTraceId calls do not change an
		// existing Audit.
		if (this.audit == null) {
			this.audit = new Audit(traceId);
		}
		return this.audit;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getYzjAppId() {
		return yzjAppId;
	}

	public void setYzjAppId(String yzjAppId) {
		this.yzjAppId = yzjAppId;
	}

	public String getYzjAppTicket() {
		return yzjAppTicket;
	}

	public void setYzjAppTicket(String yzjAppTicket) {
		this.yzjAppTicket = yzjAppTicket;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String convertTenantURL(String url) {
		// With tenantCode "t1", "/{tenantCode}/index" becomes "/t1/index"; with no tenantCode or
		// no placeholder the URL is returned unchanged.
		if (this.tenantCode == null) {
			return url;
		} else if (!url.contains(keyword_tenantCode)) {
			return url;
		} else {
			return url.replace(keyword_tenantCode, this.tenantCode);
		}
	}
	
	/**
	 * 获取沙箱账体id
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * 设置沙箱账体id
	 */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLoginOrg() {
		return loginOrg;
	}

	public void setLoginOrg(String loginOrg) {
		this.loginOrg = loginOrg;
	}

}
