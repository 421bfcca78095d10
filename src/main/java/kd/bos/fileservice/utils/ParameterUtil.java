package kd.bos.fileservice.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParameterUtil {

	/**
	 * Appends the office-to-PDF conversion parameters to uri: the file name, its extension, the URL the service
	 * downloads the file from and an id for the preview. Returns the uri under "uri" and the id under "id".
	 */
	public static Map<String, Object> concatUrl(StringBuilder uri, String fileName, String ext, String path,
			String httpUrlPrefix) throws UnsupportedEncodingException {
		String id = UUID.randomUUID().toString();
		String downloadUrl = httpUrlPrefix + (httpUrlPrefix.endsWith("/") || path.startsWith("/") ? "" : "/") + path;
		uri.append("filename=").append(URLEncoder.encode(fileName, "utf-8"));
		uri.append("&ext=").append(ext);
		uri.append("&download_url=").append(URLEncoder.encode(downloadUrl, "utf-8"));
		uri.append("&id=").append(id);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("uri", uri);
		result.put("id", id);
		return result;
	}
}
