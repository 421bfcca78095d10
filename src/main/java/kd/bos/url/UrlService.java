/*
 * Builds absolute URLs for attachments, images and the websocket message channel from JVM system
 * properties. Attachment URLs are based on a domain context URL read from domain.contextUrl, with
 * the request's tenant code put in place of the {tenantCode} placeholder and a trailing slash
 * trimmed. When that property is absent, the attachment methods fall back to the
 * attachment.fileserver property and return a direct file-server URL instead of a download or
 * preview endpoint. Tenant resolution in getTenantCode checks sources in a fixed priority order.
 */
package kd.bos.url;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.UrlServiceForEreceipt;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.util.RevProxyUtil;

@KSObject
public class UrlService {
	public static final String DOMAINURL = "domain.contextUrl";

	public static final String DOMAINTENANTCODE = "domain.tenantCode";

	public static final String OLD_IMAGEFILESERVER = "fileserver";

	public static final String ATTACHMENTFILESERVER = "attachment.fileserver";

	public static final String IMAGEFILESERVER = "image.fileserver";

	private static final String TENANTCODE_PAYLOAD = "{tenantCode}";

	private static final String TENANTCODE_PAYLOAD_REGEX = "\\{tenantCode\\}";

	public static String getAttachmentFullUrl(String path) {
		String domianUrl = getDomainContextUrl();
		// Stripping the leading slash lets "path=/" and the slash-terminated file-server base each
		// supply exactly one separator.
		if (path.startsWith("/"))
			path = path.substring(1);
		if (domianUrl == null) {
			String fileServer = System.getProperty("attachment.fileserver");
			if (!fileServer.endsWith("/"))
				fileServer = fileServer + "/";
			return fileServer + path;
		}
		return domianUrl + "/attachment/download.do?path=/" + path;
	}

	/**
	 * Resolves the URL the same way as getAttachmentFullUrl but targets the preview endpoint;
	 * without a domain URL it yields the same file-server URL as download.
	 */
	public static String getAttachmentPreviewUrl(String path) {
		String domianUrl = getDomainContextUrl();
		if (path.startsWith("/"))
			path = path.substring(1);
		if (domianUrl == null) {
			String fileServer = System.getProperty("attachment.fileserver");
			if (!fileServer.endsWith("/"))
				fileServer = fileServer + "/";
			return fileServer + path;
		}
		return domianUrl + "/attachment/preview.do?path=/" + path;
	}

	/**
	 * The result is a prefix for a relative path; the file-server fallback is returned as
	 * configured, with no trailing slash added.
	 */
	public static String getAttachmentPrefixUrl() {
		String domianUrl = getDomainContextUrl();
		if (domianUrl == null)
			return System.getProperty("attachment.fileserver");
		return domianUrl + "/attachment/download.do?path=/";
	}

	@KSMethod
	public static String getDomainContextUrl() {
		return getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
	}

	public static String getDomainContextUrlByTenantCode(String tenantCode) {
		String domainConfig = System.getProperty("domain.contextUrl");
		if (domainConfig == null)
			return null;
		// The placeholder is replaced only when a tenant code exists; with a null tenant, the
		// literal {tenantCode} stays in the result.
		if (domainConfig.contains("{tenantCode}") && tenantCode != null)
			domainConfig = domainConfig.replace("{tenantCode}", tenantCode);
		// Only one trailing slash is removed, so callers can append "/attachment/..." without
		// doubling separators.
		if (domainConfig.endsWith("/"))
			domainConfig = domainConfig.substring(0, domainConfig.length() - 1);
		return domainConfig;
	}

	public static final String getEreceiptFullUrl(String path) {
		return UrlServiceForEreceipt.getEreceiptFullUrl(path);
	}

	public static String getWebSocketPreUrl() {
		String domainConfig = getDomainContextUrl();
		if (domainConfig == null)
			return null;
		if (domainConfig.startsWith("http:")) {
			domainConfig = domainConfig.replaceAll("http:", "ws:");
		} else if (domainConfig.startsWith("https:")) {
			domainConfig = domainConfig.replaceAll("https:", "wss:");
		}
		if (domainConfig.endsWith("/")) {
			domainConfig = domainConfig + "msgwatch/";
		} else {
			domainConfig = domainConfig + "/msgwatch/";
		}
		return domainConfig;
	}

	public static String getAttachmentFullUrl(String path, String nouse) {
		String domianUrl = getDomainContextUrl(nouse);
		if (path.startsWith("/"))
			path = path.substring(1);
		if (domianUrl == null)
			return System.getProperty("attachment.fileserver") + path;
		return domianUrl + "/attachment/download.do?path=/" + path;
	}

	public static String getAttachmentPrefixUrl(String nouse) {
		String domianUrl = getDomainContextUrl(nouse);
		if (domianUrl == null)
			return System.getProperty("attachment.fileserver");
		return domianUrl + "/attachment/download.do?path=/";
	}

	public static String getDomainContextUrl(String nouse) {
		return getDomainContextUrl();
	}

	/**
	 * Priority order is request context tenant, then the domain.tenantCode property, then the
	 * value RevProxyUtil derives from the request; returns null when none yields one.
	 */
	public static String getTenantCode(HttpServletRequest request) {
		String tenantCode = null;
		RequestContext requestContext = RequestContext.get();
		if (requestContext != null) {
			tenantCode = requestContext.getTenantCode();
			if (tenantCode != null)
				return tenantCode;
		}
		tenantCode = System.getProperty("domain.tenantCode");
		if (tenantCode != null)
			return tenantCode;
		tenantCode = RevProxyUtil.getTenantCode(request);
		if (tenantCode != null)
			return tenantCode;
		return null;
	}

	public static String getImageFullUrl(String path) {
		String imageServerUrl = System.getProperty("image.fileserver");
		if (null == imageServerUrl)
			imageServerUrl = System.getProperty("fileserver");
		return imageServerUrl + path;
	}
}
