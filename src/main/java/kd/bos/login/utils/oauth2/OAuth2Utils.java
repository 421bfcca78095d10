/*
 * Builds the header in one static method. The oauth parameters go into a sorted map, and a sorted
 * copy that also holds the body parameters is what gets signed. Only the oauth parameters plus the
 * signature are written into the header. encode applies the percent-encoding used for every key,
 * value and base-string part.
 */
package kd.bos.login.utils.oauth2;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The OAuth 1.0 Authorization header of a request: HMAC-SHA1 over method, url and the sorted
 * oauth and body parameters, keyed by the app secret (and the token secret).
 */
public class OAuth2Utils {

	/**
	 * A shared SecureRandom exposed for callers.
	 */
	public static final Random RAND = new SecureRandom();

	public static String generateAuthorizationHeader(String consumerKey, String consumerSecret, String signatureMethod,
			long timestamp, String nonce, float version, String token, String tokenSecret, String verifier, String url,
			Map<String, Object> body, String method) throws GeneralSecurityException, URISyntaxException {
		Map<String, String> oauth = new TreeMap<>();
		oauth.put("oauth_consumer_key", consumerKey);
		// A null signature method is sent as HMAC-SHA1, the algorithm the code below signs with.
		oauth.put("oauth_signature_method", signatureMethod == null ? "HMAC-SHA1" : signatureMethod);
		oauth.put("oauth_timestamp", String.valueOf(timestamp));
		oauth.put("oauth_nonce", nonce);
		oauth.put("oauth_version", String.valueOf(version));
		if (token != null) {
			oauth.put("oauth_token", token);
		}
		if (verifier != null) {
			oauth.put("oauth_verifier", verifier);
		}
		Map<String, String> signed = new TreeMap<>(oauth);
		// Body values become text through String.valueOf, so null turns into "null"; a body key
		// equal to an oauth name replaces that value in the signed set only.
		if (body != null) {
			for (Map.Entry<String, Object> e : body.entrySet()) {
				signed.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			params.append(params.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		URI uri = new URI(url);
		// The url's query and fragment are left out of baseUrl, and its query parameters are not
		// added to the signed set.
		String baseUrl = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
		String base = method.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(params.toString());
		// Without a token secret the key ends in a bare &; e.g. consumer secret abc gives key
		// abc&.
		String key = encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		oauth.put("oauth_signature", Base64.encodeBase64String(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			// Length 6 means only "OAuth " is written, so no comma comes before the first pair.
			header.append(header.length() == 6 ? "" : ",").append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
		}
		return header.toString();
	}

	private static String encode(String s) {
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// URLEncoder writes a space as +, leaves * as is and turns ~ into %7E; the replacements
		// make "a b*~" come out as a%20b%2A~.
		return s.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
