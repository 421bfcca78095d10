/*
 * Runs as a servlet filter that decides, for each request, whether it passes straight through,
 * gets a built-in page, or must first be tied to a login session. It looks for a global session id
 * in a fixed order and keeps the first one found: the access_token parameter or header, the tenant
 * cookie, the legacy cookie, configured third-party app validators, encrypted file and message
 * links, guest API handling, an SSO plugin, and a guest user. With a session holding a tenant and
 * a user, it builds a SessionInfo, creates the request context and continues the chain. Otherwise
 * it picks a login route from the path and the login type. Failures are written back as JSON login
 * responses.
 */
package kd.bos.login.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.framework.lifecycle.services.sessionmanager.SessionManagerListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.LoginType;
import kd.bos.login.actions.ApiInterfaceAction;
import kd.bos.login.actions.LoginAction;
import kd.bos.login.http.KDHttpServletRequestWrapper;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.Constants;
import kd.bos.util.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.util.StringUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yunzhijia.lightapp.LingappVerifier;
import kd.bos.login.yunzhijia.lightapp.impl.YunzhijiaLightAppLoginImpl;
import kd.bos.login.yzjprivate.lightapp.impl.YzjpcdLightAppLoginImpl;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionKeys;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

/**
 * The container shares one instance across all requests. The only field that changes is
 * initloginType, which is written once in init and only read after that.
 */
public class LoginFilter
		implements Filter
{
	private Log logger = LogFactory.getLog(LoginFilter.class);
	private static final String KEY_REQUEST_REDIRECT = "redirect";
	private static final String AI_LOGIN_TYPE_FACE = "face";
	private static final String AI_LOGIN_TYPE_ACCOPUNT = "account";
	private static final String AI_LOGIN_TYPE_VOICE = "voice";
	private static final String XML_HTTP_REQUEST = "XMLHttpRequest";
	private static final String AJAX_HEADER = "ajax";
	/**
	 * Default login mode. It is replaced only when the login.type system property says STANDALONE.
	 */
	private LoginType initloginType = LoginType.YUNZHIJIA;

	public void init(FilterConfig paramFilterConfig) throws ServletException
	{
		// The match is case-insensitive, so "standalone" and "Standalone" also switch the mode.
		// Any other value, or no property at all, keeps the default.
		String loginType = System.getProperty("login.type");
		if ((loginType != null) && ("STANDALONE".equalsIgnoreCase(loginType)))
		{
			this.initloginType = LoginType.STANDALONE;
		}
	}

	/**
	 * The order of the checks matters. Each early return ends the request, and once a session id
	 * has been found, the later sources are skipped because each one runs only while the id is
	 * still null.
	 */
	public void doFilter(ServletRequest servletRequestOld, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
	{
		try
		{
			HttpServletRequest request = (HttpServletRequest) servletRequestOld;

			KDHttpServletRequestWrapper wrapper = null;
			Object requestToUse = servletRequestOld;
			// Only form or plain POST bodies get wrapped. GET and multipart requests go down the
			// chain as the original request object.
			if (("post".equalsIgnoreCase(request.getMethod())) && (!LoginUtils.isMultipart(request)))
			{
				// Calling getParameter makes the container parse a form-encoded POST body into
				// parameters before the wrapper is built around the request.
				request.getParameter("accountId");
				wrapper = new KDHttpServletRequestWrapper(request);
			}

			if (wrapper != null)
			{
				requestToUse = wrapper;
				request = (HttpServletRequest) requestToUse;
			}
			HttpServletResponse response = (HttpServletResponse) servletResponse;

			// This stores the mode set in init, not the per-request MOBILE override worked out
			// below.
			request.setAttribute("LoginType", this.initloginType);
			request.setCharacterEncoding("UTF-8");
			String path = request.getServletPath();

			// The MC filter helper may already have written the response or run the chain. In that
			// case nothing more may be done here.
			boolean isMC = LoginUtils.isHandledByMCFilter(request, response, filterChain);
			if (isMC)
			{
				return;
			}

			boolean isDownloadPlugin = LoginUtils.isDownloadPlugin(request, path);

			// Static scripts, styles and zhuanqu.html need no session and pass through. The plugin
			// download path is exempt, because it is served only after a session is resolved.
			if ((!isDownloadPlugin) && ((path.endsWith(".js")) || (path.endsWith(".css")) || (path.contains("/zhuanqu.html"))))
			{
				filterChain.doFilter((ServletRequest) requestToUse, servletResponse);
				return;
			}

			String ticket = request.getParameter("ticket");
			String appId = getAPPId(request);

			String sYzjSharePathKey = request.getParameter("ierpanchor");

			LoginType loginType = this.initloginType;

			// A request counts as mobile only when it carries a ticket and also hits mobile.html
			// (case-insensitive), /qing/lappEntrance.do, or carries an app id. For example,
			// /mobile.html?appid=7&ticket=t becomes MOBILE, while /mobile.html?appid=7 keeps the
			// init mode.
			if (((path.toLowerCase().contains("/mobile.html")) || (path.contains("/qing/lappEntrance.do")) || (StringUtils.isNotEmpty(appId))) && (!StringUtils.isEmpty(ticket)))
			{
				loginType = LoginType.MOBILE;
			}

			// This must be checked before the /auth/ pass-through below, because "/auth/logout.do"
			// also contains "/auth/" and would otherwise skip the session teardown.
			if (path.contains("/auth/logout.do"))
			{
				doLogout(request, response);

				return;
			}

			// The login, token and logout endpoints must be reachable without a session, or no one
			// could ever log in.
			if ((path.contains("/auth/")) || (path.contains("/api/login.do")) || (path.contains("/api/getAppToken.do")) || (path.contains("/api/logout.do")) || (path.contains("/api/upgradeLogin.do"))
					|| (path.contains("/api/tripsi/")) || (path.contains("login-mc.html")))
			{
				filterChain.doFilter((ServletRequest) requestToUse, servletResponse);

				return;
			}
			// At the root login page, the login HTML is produced here rather than by the chain.
			// Other paths fall through to the checks below.
			if (LoginUtils.isRootLoginPage(request))
			{
				if (path.contains("login.html"))
				{
					LoginUtils.outputString(response, LoginUtils.getLoginPage(request));

					return;
				}
				if (path.contains("login-mobile.html"))
				{
					LoginUtils.outputString(response, LoginUtils.getLoginMobilePage(request));

					return;
				}
			}

			boolean bAjax = isAjax(request);
			// A request is treated as API when the "api" header parses as true, or when the path
			// contains /api/. A token parameter below can also set it.
			boolean bAPI = (Boolean.parseBoolean(request.getHeader("api"))) || (path.contains("/api/"));

			String globalSessionId = null;

			if (globalSessionId == null)
			{
				// The looked-up parameter is "access_token" (the lower-cased constant). A
				// non-empty value also marks the request as API, so a failure later yields JSON
				// instead of a redirect.
				globalSessionId = ((ServletRequest) requestToUse).getParameter("ACCESS_TOKEN".toLowerCase());
				if (!StringUtils.isEmpty(globalSessionId))
				{
					bAPI = true;
				}
			}
			if (bAPI)
			{
				// A token header overrides any access_token parameter.
				String sHeaderAccess_Token = getHeaderAccessToken(request);

				if (sHeaderAccess_Token != null)
				{
					globalSessionId = sHeaderAccess_Token;
				}

				// With a redirect parameter, the session is copied to this client under the
				// current id, which may still be null if no token was given.
				if (request.getParameter("redirect") != null)
				{
					SessionManager.copySession(request, response, globalSessionId);
				}
			}
			// The cookie name depends on the tenant code from the reverse proxy. The loop does not
			// break, so if names repeat, the last matching cookie wins.
			if (globalSessionId == null)
			{
				Cookie[] cookies = request.getCookies();
				if (cookies != null)
				{
					for (Cookie cookie : cookies)
					{
						if (cookie.getName().equals(SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request))))
						{
							globalSessionId = cookie.getValue();
						}
					}
				}
			}

			// This falls back to the tenant-independent legacy cookie name, and is only reached
			// when no tenant cookie matched.
			if (globalSessionId == null)
			{
				Cookie[] cookies = request.getCookies();
				if (cookies != null)
				{
					for (Cookie cookie : cookies)
					{
						if (cookie.getName().equals(SessionKeys.getOldGlobalCookieSessionkey()))
						{
							globalSessionId = cookie.getValue();
						}
					}
				}

			}

			// The verification applies to whichever source produced the id above. A rejected id is
			// treated as no session at all.
			if (!SessionUtils.verifyCookieSession(request, globalSessionId))
			{
				globalSessionId = null;
			}

			SessionDAO sessionDAO = null;
			Map<String, String> sessionInfo = null;

			// This loads every validator class named in the authtication.apps property, on every
			// request.
			boolean needThirdAuthtication = isNeedThirdAppHandle(request, response);

			// If an existing session belongs to another account than the accountId parameter, it
			// is dropped so that a third-party login can run for the requested account. For
			// example, session accountId 100 with parameter 200 clears both the id and the DAO.
			if ((globalSessionId != null) && (needThirdAuthtication))
			{
				String accountIdParameter = request.getParameter("accountId");
				if (StringUtils.isNotEmpty(accountIdParameter))
				{
					sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
					sessionInfo = sessionDAO.getAttributesAsMap(new String[] { "tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket",
							"accountId", "uid", "loginOrg", "client" });
					if (!accountIdParameter.equals(sessionInfo.get("accountId")))
					{
						globalSessionId = null;
						sessionDAO = null;
					}
				}
			}
			// The DAO is still null when there was no session, when the account did not match, or
			// when no accountId parameter was sent. In each case the result of thirdAppLogin
			// replaces globalSessionId, so a null result clears an id found earlier.
			if ((sessionDAO == null) && (needThirdAuthtication))
			{
				globalSessionId = thirdAppLogin(request, response);
				if (globalSessionId != null)
				{
					this.logger.info("@@第三方轻应用的登录成功。");
				}
			}
			if (globalSessionId != null)
			{
				// The DAO and the attribute map may both be null here when the id came from a
				// cookie, a token or a third-party login.
				ThirdAPIAPPUtils.touchAppTokenByAccessToken(sessionDAO, sessionInfo, globalSessionId);
			}
			if (globalSessionId == null)
			{
				// The result "-1" marks an encrypted file link that failed to decrypt. The user
				// gets an alert and processing stops, instead of falling through to other logins.
				globalSessionId = EncreptSessionUtils.decryptSessionId(request);
				if ("-1".equalsIgnoreCase(globalSessionId))
				{
					globalSessionId = null;
					String sMsg = "无效的文件访问。";
					HttpUtils.webAlert(response, sMsg);

					return;
				}
			}
			if (globalSessionId == null)
			{
				// This is the same "-1" rule as above, for message-login links. A valid id is
				// copied into this client's session cookie so that later requests find it without
				// the link.
				globalSessionId = EncreptSessionUtils.decryptMessageLoginSessionId(request);
				if ("-1".equalsIgnoreCase(globalSessionId))
				{
					globalSessionId = null;
					String sMsg = "无效的短信访问。";
					HttpUtils.webAlert(response, sMsg);

					return;
				}
				if (!kd.bos.util.StringUtils.isEmpty(globalSessionId))
				{
					SessionManager.copySession(request, response, globalSessionId);
				}
			}
			if (globalSessionId == null)
			{
				globalSessionId = LoginUtils.handleAPIByGuestUser((ServletRequest) requestToUse, response);
			}
			// API callers without any session get a JSON error with error_code 1, rather than a
			// login redirect that they could not follow.
			if ((bAPI) && (globalSessionId == null))
			{
				Map<String, Object> mpErr = new HashMap();
				mpErr.put("success", Boolean.valueOf(false));
				mpErr.put("error_code", Integer.valueOf(1));
				mpErr.put("error_desc", "未经授权的访问。 ");
				String sLoginJson = JSONUtils.toString(mpErr);
				ActionUtil.writeResponseJson(servletResponse, sLoginJson);
				return;
			}

			if (globalSessionId == null)
			{
				globalSessionId = LoginUtils.handleAPIByGuestUser((ServletRequest) requestToUse, response);
			}

			if (globalSessionId == null)
			{
				// The SSO plugin runs only after every token, cookie, link and guest API source
				// has failed.
				globalSessionId = loginSSOInterceptor(request, response);
			}
			if (globalSessionId == null)
			{
				globalSessionId = LoginUtils.loginByGuestUser(request, response);
			}

			String tenantId = null;
			String sandboxId = null;
			// orgId stays 0 when the session has no orgId. A non-numeric stored value makes
			// Long.valueOf throw, which the generic catch turns into a JSON error.
			long orgId = 0L;

			if (globalSessionId != null)
			{
				// When an ierpanchor parameter is present with a valid session, the browser is
				// redirected to the rebuilt URL before any session data is loaded.
				if (!StringUtils.isEmpty(sYzjSharePathKey))
				{
					String redirectMe = URLUtils.buildRedirectUrl(request);
					String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));
					this.logger.info("云ERP已经登陆，存在锚点，转化后的URL为：" + encodedUrl);
					response.sendRedirect(encodedUrl);

					return;
				}
				// For an aiLoginType of face with a live session, the browser goes straight to the
				// dform route for the requested formId, for example index.html#/dform?formId=abc.
				if ("face".equalsIgnoreCase(request.getParameter("aiLoginType")))
				{
					String formId = request.getParameter("formId");
					response.sendRedirect(String.format("index.html#/dform?formId=%s", new Object[] { formId }));

					return;
				}
				// Attributes are loaded here only when the account check above did not already
				// load them.
				if (sessionDAO == null)
				{
					sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
					sessionInfo = sessionDAO.getAttributesAsMap(new String[] { "tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket",
							"accountId", "uid", "loginOrg", "client" });
				}
				// An empty attribute map skips every branch below and falls through to the login
				// routing, like a missing session. A map lacking tenantId or userId instead ends
				// in the Ajax or API session errors.
				if ((sessionInfo != null) && (sessionInfo.size() > 0))
				{
					tenantId = sessionInfo.get("tenantId");
					sandboxId = sessionInfo.get("sandboxId");
					String userId = sessionInfo.get("userId");
					if (!StringUtils.isEmpty(sessionInfo.get("orgId")))
					{
						orgId = Long.valueOf(sessionInfo.get("orgId")).longValue();
					}
					if ((tenantId != null) && (userId != null))
					{
						String lang = sessionInfo.get("language");
						String userName = sessionInfo.get("userName");
						String userOpenId = sessionInfo.get("userOpenId");
						String userType = sessionInfo.get("userType");
						String yzjAppId = sessionInfo.get("yzjAppId");
						String yzjAppTicket = sessionInfo.get("yzjAppTicket");
						String uId = sessionInfo.get("uid");
						String loginOrg = sessionInfo.get("loginOrg");
						String client = sessionInfo.get("client");
						String accountId = "";

						if (sessionInfo.get("accountId") != null)
						{
							accountId = sessionInfo.get("accountId");
						}
						// Mobile requests update the stored app id and ticket when they differ, so
						// the session and the SessionInfo built below carry the values from the
						// latest request.
						if (LoginType.MOBILE == loginType)
						{
							if ((appId != null) && (!appId.equals(yzjAppId)))
							{
								SessionManager.editSessionValue(globalSessionId, "yzjAppId", appId);
								yzjAppId = appId;
							}

							if ((ticket != null) && (!ticket.equals(yzjAppTicket)))
							{
								SessionManager.editSessionValue(globalSessionId, "yzjAppTicket", ticket);
								yzjAppTicket = ticket;
							}
						}

						// orgId is passed as a string, so a session without orgId yields "0".
						// loginOrg is set only when stored.
						SessionInfo si = new SessionInfo();
						si.setTenantId(tenantId);
						si.setSandboxId(sandboxId);
						si.setOrgId(String.valueOf(orgId));
						si.setUserId(userId);
						si.setUserName(userName);
						si.setUserOpenId(userOpenId);
						si.setUserType(userType);
						si.setYzjAppId(yzjAppId);
						si.setYzjAppTicket(yzjAppTicket);
						si.setLanguage(lang);
						si.setUid(uId);
						si.setAccountId(accountId);
						si.setClient(client);
						if (loginOrg != null)
						{
							si.setLoginOrg(loginOrg);
						}

						// Sending an appNumber parameter triggers LingappVerifier.verifyAll, using
						// the session's app id, ticket, tenant, sandbox and user open id.
						String appNumber = request.getParameter("appNumber");
						if (StringUtils.isNotEmpty(appNumber))
						{
							LingappVerifier.verifyAll(request, response, yzjAppId, yzjAppTicket, tenantId, sandboxId, userOpenId);
						}

						// The request context must exist before the plugin download, the index
						// page or the downstream chain, because each runs as the session's user.
						RequestContextCreator.create(request, globalSessionId, si);

						if (isDownloadPlugin)
						{
							ApiInterfaceAction.getDetailByPath(request, response);

							return;
						}

						if (LoginUtils.isIndexHTML(request))
						{
							LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));

							return;
						}
						// The URL map handler may answer the request itself. The chain runs only
						// when it did not.
						if (!LoginUtils.isHandledUrlMap(request, response))
						{
							filterChain.doFilter((ServletRequest) requestToUse, servletResponse);
						}
						return;
					}
					// This is reached when the session exists but lacks tenantId or userId. Plain
					// page requests in that state fall through to the login routing.
					if (bAjax)
					{
						outputAjaxSessionError(servletResponse);

						return;
					}
					if (bAPI)
					{
						outputAPISessionErroror(servletResponse);

						return;
					}
				}
			}

			// From here on, no usable session exists. /asimov/ requests build one from a JSON
			// body, and the other branches send the user to a login flow chosen by mode.
			if (path.contains("/asimov/"))
			{
				try
				{
					doYunzhijiaPubacc(request, response);
				}
				catch (Exception e)
				{
					throw new ServletException(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
			else if (LoginType.STANDALONE == loginType)
			{
				redirectToStandaloneLogin(request, response);
			}
			else if (LoginType.MOBILE == loginType)
			{
				loginByLightAppId(request, response, appId, ticket);
			}
			else
			{
				// With both token and ticket, this is a QR scan. The ticket and the index URL are
				// cached under the token's cache type for the waiting client to pick up, and
				// nothing is written to this response.
				String token = request.getParameter("token");
				if ((StringUtils.isNotEmpty(token)) && (StringUtils.isNotEmpty(ticket)))
				{
					Map<String, String> mpQR = new HashMap();

					mpQR.put("ticket", ticket);
					mpQR.put("URL", String.format("%sindex.html", new Object[] { RevProxyUtil.getURLContextPath(request) }));
					this.logger.info("云之家二维码扫码");

					String cacheType = CacheLoginData.getType4YzjQR(token);
					CacheLoginData.setAttributes(cacheType, mpQR);
				}
				else if (bAjax)
				{
					outputAjaxTimeoutError(servletResponse);
				}
				else if (bAPI)
				{
					outputAPITimeoutErroror(servletResponse);
				}
				else if ((!StringUtils.isEmpty(appId)) && (!StringUtils.isEmpty(ticket)))
				{
					loginByLightAppId(request, response, appId, ticket);
				}
				else if (Pattern.matches(".*/login.*.html", path.toLowerCase()))
				{
					filterChain.doFilter((ServletRequest) requestToUse, servletResponse);
				}
				else if (path.contains("yzjChatCallbackAction.do"))
				{
					filterChain.doFilter((ServletRequest) requestToUse, servletResponse);
				}
				else
				{
					// This is the last resort for page requests. The tenant's SSO plugin or a
					// login page redirect decides the target.
					showLoginPage(request, response);
				}
			}
		}
		catch (KDException ex)
		{
			this.logger.error(ex);
			// Business errors keep their own error code and message in the JSON response.
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		}
		catch (Exception e)
		{
			this.logger.error(e);
			// Any other exception is wrapped as loginBizException, so the client always receives
			// the same JSON shape with the original message appended.
			KDException kd = new KDException(LoginErrorCode.loginBizException, new Object[] { "系统错误，请联系系统管理员！\n" + e.getMessage() });
			String resp = LoginUtils.getLoginResponse(String.valueOf(kd.getErrorCode().getCode()), kd.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		}
	}

	/**
	 * The first non-empty value wins, in the order client_id, appid, appId. For example,
	 * ?appid=5&appId=9 yields "5", and a request with none of them yields the last lookup's null.
	 */
	public String getAPPId(HttpServletRequest request)
	{
		String appId = request.getParameter("client_id");
		if (StringUtils.isEmpty(appId))
		{
			appId = request.getParameter("appid");
			if (StringUtils.isEmpty(appId))
			{
				appId = request.getParameter("appId");
			}
		}
		return appId;
	}

	/**
	 * accessToken is tried before access_token. Null means neither header is present, and an empty
	 * string can come back when access_token is present but empty.
	 */
	public String getHeaderAccessToken(HttpServletRequest request)
	{
		String sHeaderAccess_Token = request.getHeader("accessToken");
		if (StringUtils.isEmpty(sHeaderAccess_Token))
		{
			sHeaderAccess_Token = request.getHeader("access_token");
		}
		return sHeaderAccess_Token;
	}

	/**
	 * This is sent when an API call carries no session at all during login routing. It uses
	 * error_code 1, like the other API errors.
	 */
	private void outputAPITimeoutErroror(ServletResponse servletResponse) throws IOException
	{
		Map<String, Object> mpErr = new HashMap();
		mpErr.put("success", Boolean.valueOf(false));
		mpErr.put("error_code", Integer.valueOf(1));
		mpErr.put("error_desc", "此会话已失效，请重新登录。 ");

		String sLoginJson = JSONUtils.toString(mpErr);
		ActionUtil.writeResponseJson(servletResponse, sLoginJson);
	}

	/**
	 * This is sent when an API session exists but lacks tenantId or userId.
	 */
	private void outputAPISessionErroror(ServletResponse servletResponse) throws IOException
	{
		Map<String, Object> mpErr = new HashMap();
		mpErr.put("success", Boolean.valueOf(false));
		mpErr.put("error_code", Integer.valueOf(1));
		mpErr.put("error_desc", "session数据不正确，请联系系统管理员。 ");

		String sLoginJson = JSONUtils.toString(mpErr);
		ActionUtil.writeResponseJson(servletResponse, sLoginJson);
	}

	/**
	 * The validators are tried in the order they are listed in authtication.apps, each created by
	 * reflection on every call. The first one that yields a session id ends the loop, and null
	 * means none applied.
	 */
	private String thirdAppLogin(HttpServletRequest request, HttpServletResponse response) throws KDException
	{
		String globalSessionId = null;
		try
		{
			String AllAppAuthticationString = System.getProperty("authtication.apps");
			if (StringUtils.isNotEmpty(AllAppAuthticationString))
			{
				String[] AllAppAuthtication = AllAppAuthticationString.split(",");
				for (String appAuth : AllAppAuthtication)
				{
					ThirdAppAuthtication authtication = (ThirdAppAuthtication) Class.forName(appAuth).newInstance();
					globalSessionId = getHandleSessionId(request, response, authtication);
					if (globalSessionId != null)
					{
						return globalSessionId;
					}
				}
			}
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
		{
			this.logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { "系统错误，第三方校验器配置不正确，请联系系统管理员！\n" + ExceptionUtils.getExceptionStackTraceMessage(e) });
		}
		return globalSessionId;
	}

	/**
	 * Returns true at the first validator whose isNeedHandle accepts the request, without asking
	 * the later ones. The tenant code goes through getDefaultTenant before the account is resolved
	 * from the accountId parameter.
	 */
	private boolean isNeedThirdAppHandle(HttpServletRequest request, HttpServletResponse response) throws KDException
	{
		boolean returnValue = false;

		String tenantId = null;

		try
		{
			String AllAppAuthticationString = System.getProperty("authtication.apps");
			if (StringUtils.isNotEmpty(AllAppAuthticationString))
			{
				String[] AllAppAuthtication = AllAppAuthticationString.split(",");
				for (String appAuth : AllAppAuthtication)
				{
					ThirdAppAuthtication authtication = (ThirdAppAuthtication) Class.forName(appAuth).newInstance();
					if (authtication == null)
					{
						throw new KDException(LoginErrorCode.loginBizException, new Object[] { "系统错误，第三方校验器为空，请联系系统管理员！\n" });
					}

					tenantId = RevProxyUtil.getTenantCode(request);
					tenantId = LoginAction.getDefaultTenant(tenantId);

					String accountIdParameter = request.getParameter("accountId");
					Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

					boolean isNeed = authtication.isNeedHandle(request, currentCenter);
					if (isNeed)
					{
						this.logger.info(String.format("%s's isNeed=%s", new Object[] { appAuth, Boolean.valueOf(isNeed) }));
						returnValue = true;
						return returnValue;
					}
				}
			}
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
		{
			this.logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { "系统错误，第三方校验器配置不正确，请联系系统管理员！\n" + ExceptionUtils.getExceptionStackTraceMessage(e) });
		}
		return returnValue;
	}

	/**
	 * isNeedHandle is asked again here, so a validator that declines returns a null id. A null or
	 * failed AppAuthResult aborts the whole request with a KDException instead of trying the next
	 * validator.
	 */
	private String getHandleSessionId(HttpServletRequest request, HttpServletResponse response, ThirdAppAuthtication authtication) throws KDException
	{
		String globalSessionId = null;
		try
		{
			if (authtication == null)
			{
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { "系统错误，第三方校验器为空，请联系系统管理员！\n" });
			}

			String tenantId = RevProxyUtil.getTenantCode(request);
			tenantId = LoginAction.getDefaultTenant(tenantId);

			String accountIdParameter = request.getParameter("accountId");
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

			boolean isNeed = authtication.isNeedHandle(request, currentCenter);
			if (isNeed)
			{
				AppAuthResult result = authtication.appAuthtication(request, currentCenter);

				if (result == null)
				{
					throw new KDException(LoginErrorCode.loginBizException, new Object[] { String.format("%s第三方处理器返回结果为null,请联系系统管理员", new Object[] { authtication.getClass().toString() }) });
				}

				boolean isSuccess = result.isSucceed();
				String errorMessage = result.getErrorMessage();
				if (!isSuccess)
				{
					throw new KDException(LoginErrorCode.loginBizException, new Object[] { "系统错误，请联系系统管理员！\n" + errorMessage });
				}
				else
				{
					globalSessionId = appLogin(request, response, result);
				}
			}
		}
		catch (KDException e)
		{
			this.logger.error(e);
			throw e;
		}
		return globalSessionId;
	}

	/**
	 * A user type and a non-empty user flag are required. The type selects the lookup, so OPEN_ID
	 * searches by open id, UID and YZJUID parse the flag as a long, and the others search by
	 * phone, user name, email or user id in the login language.
	 */
	private String appLogin(HttpServletRequest request, HttpServletResponse response, AppAuthResult result)
	{
		if ((result.getUserType() == null) || (StringUtils.isEmpty(result.getUserFlag())))
		{
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { String.format("系统错误，校验器没有正确返回用户类型") });
		}
		String accountIdParameter = request.getParameter("accountId");
		String tenantId = RevProxyUtil.getTenantCode(request);
		tenantId = LoginAction.getDefaultTenant(tenantId);
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

		Lang lang = LoginLangUtils.getLoginLanguage(request);

		Map<String, String> userInfo = null;

		switch (result.getUserType())
		{
			case OPEN_ID:
				userInfo = LoginUserService.getErpUserInfo(currentCenter, result.getUserFlag());
				break;
			case YZJUID:
			case UID:
				// A non-numeric flag throws NumberFormatException here, which the doFilter catch
				// reports as a system error.
				userInfo = LoginUserService.getErpUserInfo(currentCenter, Long.parseLong(result.getUserFlag()));
				break;
			case MOBILE_PHONE:
				userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, result.getUserFlag(), lang.name());
				break;
			case USER_NAME:
				userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, result.getUserFlag(), lang.name());
				break;
			case EMAIL:
				userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, result.getUserFlag(), lang.name());
				break;
			case USER_ID:
				userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, result.getUserFlag(), lang.name());
				break;
			default:
				userInfo = null;
				break;
		}
		String register;
		String ticket;
		String appId;
		// Fewer than two entries, or a success value equal to Constants.NO, counts as an unknown
		// account.
		if ((userInfo == null) || (userInfo.size() < 2) || (Constants.NO.equalsIgnoreCase(userInfo.get("success"))))
		{
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { "您的账号在系统中不存在!" });
		}
		register = userInfo.get("fisregisted");
		String factive = userInfo.get("fisactived");

		ticket = request.getParameter("ticket");
		appId = getAPPId(request);

		Map<String, String> appLoginInfo = new HashMap();
		appLoginInfo.put("yzjAppId", appId);
		appLoginInfo.put("yzjAppTicket", ticket);
		// A user whose fphone is "administrator" skips the registered and activated checks.
		// Everyone else is rejected only when a flag equals Constants.NO, so a missing flag still
		// passes.
		if (!"administrator".equals(userInfo.get("fphone")))
		{
			if (Constants.NO.equals(register))
			{
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { "用户没有注册，请先注册。" });
			}
			if (Constants.NO.equals(factive))
			{
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { "用户没有激活，请先激活。" });
			}
		}
		// The session is tagged as a MOBILE client and carries the request's app id and ticket as
		// yzjAppId and yzjAppTicket.
		String globalSessionId = SessionUtils.createNewSession(request, response, currentCenter, lang, NetAddressUtils.getRemoteHost(request), userInfo, appLoginInfo, LoginClientEnum.MOBILE);

		this.logger.info("客户 端类型  :" + AgentUtil.getClienyId(request) + ",用户名:" + request.getRemoteHost() + ",访问地址:" + request.getRemoteAddr());

		this.logger.info("@Yunzhijia_Login...构造完成Session,校验是否进行Key文件缓存.");
		// Eid and KeyData are cached once per account. A later login finds the entry and skips
		// this, and a null Eid or key file is stored as an empty string.
		Map<String, String> cacheKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
		if ((cacheKey == null) || (cacheKey.size() == 0))
		{
			this.logger.info("@Yunzhijia_Login...开始缓存租户的Eid和Key文件。");
			Map<String, String> mpYzjEidKeyData = new HashMap();
			mpYzjEidKeyData.put("Eid", currentCenter.getEid() == null ? "" : currentCenter.getEid());
			mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile() == null ? "" : currentCenter.getKeyFile());
			CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);
			this.logger.info("@Yunzhijia_Login...完成缓存租户的Eid和Key文件。");
		}

		return globalSessionId;
	}

	/**
	 * This is sent to Ajax calls without any session during login routing. Ajax errors use
	 * error_code 100, while API errors use 1.
	 */
	private void outputAjaxTimeoutError(ServletResponse servletResponse) throws IOException
	{
		Map<String, Object> mpErr = new HashMap();
		mpErr.put("success", Boolean.valueOf(false));
		mpErr.put("error_code", Integer.valueOf(100));
		mpErr.put("error_desc", "会话缓存丢失。 ");

		String sLoginJson = JSONUtils.toString(mpErr);
		ActionUtil.writeResponseJson(servletResponse, sLoginJson);
	}

	/**
	 * This is sent to Ajax calls whose session lacks tenantId or userId.
	 */
	private void outputAjaxSessionError(ServletResponse servletResponse) throws IOException
	{
		Map<String, Object> mpErr = new HashMap();
		mpErr.put("success", Boolean.valueOf(false));
		mpErr.put("error_code", Integer.valueOf(100));
		mpErr.put("error_desc", "Ajax session错误，请联系系统管理员。 ");

		String sLoginJson = JSONUtils.toString(mpErr);
		ActionUtil.writeResponseJson(servletResponse, sLoginJson);
	}

	public void destroy()
	{
	}

	/**
	 * Either a case-insensitive X-Requested-With of XMLHttpRequest or an ajax header of "true"
	 * marks the call. redirectToStandaloneLogin does its own case-sensitive check.
	 */
	private boolean isAjax(HttpServletRequest request)
	{
		boolean returnAjax = false;

		String requestType = request.getHeader("x-requested-with");
		String isAjax = request.getHeader("ajax");
		if ((XML_HTTP_REQUEST.equalsIgnoreCase(requestType)) || ("true".equalsIgnoreCase(isAjax)))
		{
			returnAjax = true;
		}
		return returnAjax;
	}

	/**
	 * The tenant is resolved from the tenantNo parameter, then the proxy tenant code, then the
	 * login.sso.tenantno property. SSO runs only when the account allows the ThridParty source
	 * type and names a plugin bean, and every other case returns null.
	 */
	private String loginSSOInterceptor(HttpServletRequest request, HttpServletResponse response) throws KDException
	{
		String returnValue = null;
		Lang lang = LoginLangUtils.getLoginLanguage(request);

		String tenantNo = request.getParameter("tenantNo");
		if (StringUtils.isEmpty(tenantNo))
		{
			tenantNo = RevProxyUtil.getTenantCode(request);
		}
		if (StringUtils.isEmpty(tenantNo))
		{
			tenantNo = System.getProperty("login.sso.tenantno");
		}
		this.logger.info("登录入口，确定的租户代码=" + tenantNo);

		String sandboxNo = "";
		if (!StringUtils.isEmpty(tenantNo))
		{
			String accountIdParameter = request.getParameter("accountId");
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
			String plugin = currentCenter.getSsoPlugin();
			this.logger.info(String.format("配置中心获取的租户的配置为：%s,%s,%s", new Object[] { currentCenter.getTenantId(), currentCenter.getUserSourceTypeOutput(), plugin }));

			if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes()))
			{
				if (StringUtils.isNotEmpty(plugin))
				{
					ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);

					UserAuthResult uar = sso.getTrdSSOAuth(request, response);
					if ((uar != null) && (uar.isSucess()))
					{
						// The plugin may name another account, which replaces the one resolved
						// from the request parameter.
						if (StringUtils.isNotEmpty(uar.getAccountId()))
						{
							currentCenter = AccountUtils.getCorrectAccount(uar.getAccountId(), tenantNo);
						}

						this.logger.info("SSO反调后用户验证成功=" + uar.getUser());
						Map<String, String> userInfo = null;

						String user = String.valueOf(uar.getUser());

						this.logger.info(String.format("用户%sSSO登录。", new Object[] { user }));
						userInfo = LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
						this.logger.info(String.format("用户%s根据租户获取的ERP账号数据:%s", new Object[] { user, userInfo.toString() }));
						String register = userInfo.get("fisregisted");
						String factive = userInfo.get("fisactived");

						// Unlike appLogin, activation must equal Constants.YES here, so a missing
						// flag is also rejected. Registration fails only on Constants.NO.
						if (!"administrator".equals(user))
						{
							if (Constants.NO.equals(register))
							{
								throw new KDException(LoginErrorCode.loginBizException, new Object[] { "用户没有注册，请先注册。" });
							}
							if (!Constants.YES.equals(factive))
							{
								throw new KDException(LoginErrorCode.loginBizException, new Object[] { "用户没有激活，请先激活。" });
							}
						}
						returnValue = SessionUtils.createNewSession(request, response, currentCenter, lang, NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * The tenant is resolved as in loginSSOInterceptor, but without the system property fallback.
	 * A configured SSO plugin takes over the login redirect, and all other cases use the standard
	 * login pages.
	 */
	private void showLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String tenantNo = request.getParameter("tenantNo");
		if (StringUtils.isEmpty(tenantNo))
		{
			tenantNo = RevProxyUtil.getTenantCode(request);
		}
		if (!StringUtils.isEmpty(tenantNo))
		{
			String accountIdParameter = request.getParameter("accountId");
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
			String plugin = currentCenter.getSsoPlugin();

			if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes()))
			{
				if (StringUtils.isNotEmpty(plugin))
				{
					ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);
					String site = sso.getERPCallback(request, tenantNo, currentCenter.getAccountId());

					sso.callTrdSSOLogin(request, response, site);

					return;
				}
			}
		}
		redirectToYZJLogin(request, response);
	}

	/**
	 * This rebuilds the current URL relative to the proxy base. For example, URI /ierp/index.html
	 * with query a=1 and context /ierp gives "index.html?a=1", then prefixed by the base path. A
	 * null request yields "".
	 */
	private String getRedirectUrl(HttpServletRequest request)
	{
		String returnValue = "";
		if (request != null)
		{
			String olUrl = request.getRequestURI();
			if (StringUtils.isNotEmpty(request.getQueryString()))
			{
				olUrl = olUrl + "?" + request.getQueryString();
			}
			String newUrl = olUrl.replace(request.getContextPath() + "/", "");

			returnValue = RevProxyUtil.getURLContextPath(request) + newUrl;
		}
		return returnValue;
	}

	/**
	 * The tenant code is used without getDefaultTenant here. Accounts with the YzjPrivateCloud
	 * source type get YzjpcdLightAppLoginImpl, and the others get YunzhijiaLightAppLoginImpl.
	 */
	private void loginByLightAppId(HttpServletRequest request, HttpServletResponse response, String appId, String ticket)
	{
		String tenantId = RevProxyUtil.getTenantCode(request);
		String accountIdParameter = request.getParameter("accountId");
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

		LightAppLogin login;
		if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes()))
		{
			login = new YzjpcdLightAppLoginImpl();
		}
		else
		{
			login = new YunzhijiaLightAppLoginImpl();
		}
		login.lightAppLogin(request, response, tenantId, appId, ticket);
	}

	/**
	 * The JSON payload comes from the body, or from the redirectParamsAtBody parameter after the
	 * redirect below. It must contain Eid and FromUserName, and an unknown Eid writes no response
	 * at all.
	 */
	private void doYunzhijiaPubacc(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			Lang lang = LoginLangUtils.getLoginLanguage(request);

			String requestBody = getRequestBody(request);
			if (requestBody == null || requestBody.isEmpty())//当参数由客户端传递时，可能会在url上添加redirectParamsAtBody
			{
				requestBody = request.getParameter("redirectParamsAtBody");
				if (requestBody == null || requestBody.isEmpty())
				{
					String errorMsg = "参数异常，requestBody为null.requestBody必须是json字符串";
					logger.debug(errorMsg);
					Map<String, Object> errorResult = new HashMap<>();
					errorResult.put("msg", errorMsg);
					errorResult.put("success", false);
					writeJsonResponse(response, JSONUtils.toString(errorResult));
					return;
				}
			}
			// A body that parses to an empty map throws, and the catch below turns it into a JSON
			// error with code "1".
			Map<String, Object> bodyMap = (Map) JSONUtils.cast(requestBody, HashMap.class);
			if (bodyMap == null || bodyMap.isEmpty())
			{
				throw new RuntimeException("云之家公共号json解析异常。");
			}
			Object eidValue = bodyMap.get("Eid");
			Object userNameValue = bodyMap.get("FromUserName");
			if (eidValue == null || userNameValue == null)
			{
				String errorMsg = "请登录！";
				logger.info("AI robot还没登录");
				Map<String, Object> errorResult = new HashMap<>();
				errorResult.put("msg", errorMsg);
				errorResult.put("toLogin", true);
				errorResult.put("success", false);
				writeJsonResponse(response, JSONUtils.toString(errorResult));
				return;
			}
			String eid = eidValue.toString();
			String userOpenID = bodyMap.get("FromUserName").toString();
			Account currentCenter = AccountUtils.getAccountByEid(eid);
			if (currentCenter != null)
			{
				this.logger.info("......开始在ERP数据库进行用户验证。");
				Map<String, String> mpUser = LoginUserService.getErpUserInfo(currentCenter, userOpenID);
				// Only a success value of "1" creates a session. Any other value shows an alert
				// asking for the account to be synchronised.
				if ("1".equalsIgnoreCase(mpUser.get("success")))
				{
					this.logger.info("......写入公共号的用户会话消息");

					LoginClientEnum loginClientType = AgentUtil.getLoginClientEnumType(request);
					//被公共号拉取登入
					SessionUtils.createNewSession(request, response, currentCenter, lang, NetAddressUtils.getRemoteHost(request), mpUser, loginClientType);

					try
					{
						String redirectMe = URLUtils.buildRedirectUrl(request);

						// A trailing "?" is added so that the appended "&" starts a valid query.
						// For example, "/x" becomes "/x?&redirectParamsAtBody=...".
						if (!redirectMe.contains("?"))
						{
							redirectMe += "?";
						}
						// The original JSON is carried in the URL because the request body is
						// consumed, so the redirected request can still read it through the
						// parameter fallback above.
						String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe)) + "&redirectParamsAtBody=" + URLEncoder.encode(requestBody, "utf-8");
						this.logger.info("公共号上下文生成成功。URL：" + encodedUrl);
						response.sendRedirect(encodedUrl);

					}
					catch (IOException e)
					{
						this.logger.debug("公共号上下文生成失败。");
					}
				}
				else
				{
					String sMsg = "账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。";
					HttpUtils.webAlert(response, sMsg);
					this.logger.info("公共号上下文生成成功，但是用户没有被同步。");
				}
			}
		}
		catch (KDException ex)
		{
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
		catch (Exception e)
		{
			this.logger.error(e);
			String resp = LoginUtils.getLoginResponse("1", "系统错误，请联系系统管理员\n" + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}

	/**
	 * readLine drops the line breaks, so a multi-line JSON body is joined into one line. The input
	 * stream can be read only once per request.
	 */
	private String getRequestBody(HttpServletRequest request)
	{
		StringBuffer bodyStr = new StringBuffer();
		String line = null;
		try
		{

			BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
			while ((line = reader.readLine()) != null)
			{
				bodyStr.append(line);
			}
		}
		catch (Exception e)
		{
			this.logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { "系统错误，请联系系统管理员！\n" + e.getMessage() });

		}
		return bodyStr.toString();
	}

	private void writeJsonResponse(HttpServletResponse response, String jsonString) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");
		PrintWriter pw = response.getWriter();
		pw.write(jsonString);
		pw.flush();

	}

	/**
	 * Unlike doFilter, the tenant cookie loop and then the legacy cookie loop stop at the first
	 * match. accountId stays "" unless a stored SessionInfo supplies one, and it selects the
	 * account used for the SSO logout redirect.
	 */
	private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String globalSessionId = null;

		String tenantAlias = RevProxyUtil.getTenantCode(request);
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				if (cookie.getName().equals(SessionKeys.getGlobalCookieSessionkey(tenantAlias)))
				{
					globalSessionId = cookie.getValue();
					break;
				}
			}
			if (globalSessionId == null)
			{
				for (Cookie cookie : cookies)
				{
					if (cookie.getName().equals(SessionKeys.getOldGlobalCookieSessionkey()))
					{
						globalSessionId = cookie.getValue();
						break;
					}
				}
			}
		}
		String accountId = ""; // Default Account
		try
		{
			if (StringUtils.isNotEmpty(globalSessionId))
			{
				// Session listeners are told only when a SessionInfo exists. The session is
				// removed whenever an id was found, and without one, copySession runs with an
				// empty id.
				SessionInfo si = LoginUtils.getSessinInfoBySessionId(globalSessionId);
				if (si != null)
				{
					accountId = si.getAccountId();
					RequestContextCreator.createForOnlySesssion(globalSessionId, si, null);
					SessionManagerListener.destory(globalSessionId);
				}
				SessionManager.removeSession(request, response, globalSessionId);
			}
			else
			{
				SessionManager.copySession(request, response, "");
			}
		}
		catch (Exception e)
		{
			this.logger.error(e);
		}

		String tenantId = RevProxyUtil.getTenantCode(request);
		Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
		String plugin = currentCenter.getSsoPlugin();

		if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes()))
		{
			if (StringUtils.isNotEmpty(plugin))
			{
				ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);
				String site = sso.getERPCallback(request, tenantId, currentCenter.getAccountId());

				sso.callTrdSSOLogin(request, response, site);

				return;
			}
		}
		String mainWebSite = RevProxyUtil.getURLContextPath(request);
		String redirectPage = request.getParameter("redirect");
		// Standalone mode sends the user to the site root. Otherwise mobile agents get the
		// relative login-mobile.html, and web agents get login-mc.html or login.html, unless a
		// redirect parameter names the target page.
		if (isStandLone())
		{
			response.sendRedirect(String.format("%s", new Object[] { mainWebSite }));
		}
		else
		{
			if (AgentUtil.isMobile(request))
			{
				String redirect = request.getParameter("redirect");
				String url = "../login-mobile.html";
				if (StringUtils.isNotEmpty(redirect))
				{
					url = url + "?redirect=" + redirect;
				}
				response.sendRedirect(url);
			}
			else if (LoginUtils.isMCSystem())
			{
				if (kd.bos.util.StringUtils.isEmpty(redirectPage))
				{
					response.sendRedirect(String.format("%slogin-mc.html", new Object[] { mainWebSite }));
				}
				else
				{
					response.sendRedirect(String.format("%s%s", new Object[] { mainWebSite, redirectPage }));
				}
			}
			else if (kd.bos.util.StringUtils.isEmpty(redirectPage))
			{
				response.sendRedirect(String.format("%slogin.html", new Object[] { mainWebSite }));
			}
			else
			{
				response.sendRedirect(String.format("%s%s", new Object[] { mainWebSite, redirectPage }));
			}
		}
	}

	/**
	 * This follows the init-time mode only, not the per-request MOBILE override.
	 */
	private boolean isStandLone()
	{
		return LoginType.STANDALONE.equals(this.initloginType);
	}

	private void redirectToStandaloneLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String redirectMe = null;

		String requestType = request.getHeader("x-requested-with");
		String isAjax = request.getHeader("ajax");

		// Ajax calls cannot use their own URL as the return target, so they are sent back to the
		// fixed index page instead.
		if ((!"XMLHttpRequest".equals(requestType)) && (!"true".equals(isAjax)))
		{
			redirectMe = URLUtils.buildRedirectUrl(request);
		}
		else
		{
			redirectMe = "/ierp/index.html";
		}

		String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));

		String contextPath = request.getContextPath();

		// The encoded return URL is URL-encoded once more, so it survives as a single redirect
		// parameter of /auth/login.do.
		String redirectTo = contextPath + "/auth/login.do" + "?redirect=" + URLEncoder.encode(encodedUrl, "UTF-8");

		HttpUtils.sendRedirect(request, response, redirectTo);
	}

	private void redirectToYZJLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String mainWebSite = RevProxyUtil.getURLContextPath(request);
		request.getQueryString();
		String reRedirectUrl = getRedirectUrl(request);
		String redirectUrl;
		// Mobile page paths go to login-mobile.html. For other paths, aiLoginType face, voice or
		// account picks the matching login page, and anything else uses login.html, or
		// login-mc.html on an MC system.
		if (Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase()))
		{
			redirectUrl = String.format("%slogin-mobile.html?redirect=%s", new Object[] { mainWebSite, reRedirectUrl });
			response.sendRedirect(redirectUrl);
		}
		else
		{
			redirectUrl = "index.html";
			String loginType = request.getParameter("aiLoginType");
			if (AI_LOGIN_TYPE_FACE.equalsIgnoreCase(loginType))
			{
				redirectUrl = String.format("%slogin-face.html?redirect=%s", new Object[] { mainWebSite, reRedirectUrl });
			}
			else if (AI_LOGIN_TYPE_VOICE.equalsIgnoreCase(loginType))
			{
				redirectUrl = String.format("%slogin-voice.html?redirect=%s", new Object[] { mainWebSite, reRedirectUrl });
			}
			else if (AI_LOGIN_TYPE_ACCOPUNT.equalsIgnoreCase(loginType))
			{
				redirectUrl = String.format("%slogin-account.html?redirect=%s", new Object[] { mainWebSite, reRedirectUrl });
			}
			else
			{
				redirectUrl = String.format("%slogin.html?redirect=%s", new Object[] { mainWebSite, reRedirectUrl });
				if (LoginUtils.isMCSystem())
				{
					redirectUrl = String.format("%slogin-mc.html?redirect=%s", new Object[] { mainWebSite, reRedirectUrl });
				}
			}
			response.sendRedirect(redirectUrl);
		}
	}
}
