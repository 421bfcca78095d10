/*
 * Specializes DefaultApiClient for calls between servers of the platform. Before each call, it
 * adds the current request context's global session id as a KERPSESSIONID cookie. Relative URLs
 * are resolved against the bos.api.internal.url system property.
 */
package kd.bos.api.client.impl;

import kd.bos.api.client.ApiClient;
import kd.bos.api.client.ApiRequest;
import kd.bos.api.client.ApiResult;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class InternalApiClient extends DefaultApiClient {

	public InternalApiClient() {
		super();
	}

	public InternalApiClient(ApiClient.Option option) {
		super(option);
	}

	@Override
	protected ApiRequest wrapRequest(ApiRequest request) {
		request = super.wrapRequest(request);
		RequestContext rc = RequestContext.get();
		// Outside a request context no session cookie is added.
		if (rc != null) {
			request.addCookie("KERPSESSIONID", rc.getGlobalSessionId());
		}
		return request;
	}

	@Override
	protected ApiResult wrapResult(ApiResult result) {
		return super.wrapResult(result);
	}

	@Override
	protected String completeUrl(String url) {
		// The check ignores case and also accepts https, so absolute URLs skip the prefix.
		if (url.toLowerCase().startsWith("http")) {
			return url;
		}
		String key = "bos.api.internal.url";
		String prefix = System.getProperty(key);
		if (prefix == null) {
			throw new KDException(BosErrorCode.configNotFound,
					String.format("%s not configured.", key));
		}
		// Exactly one slash joins prefix and path. "p/" with "/x", "p/" with "x" and "p" with "x"
		// all give "p/x".
		if (prefix.endsWith("/") && url.startsWith("/")) {
			url = prefix + url.substring(1);
		} else if (prefix.endsWith("/") || url.startsWith("/")) {
			url = prefix + url;
		} else {
			url = prefix + "/" + url;
		}
		return url;
	}

}
