// Stand-in for the CA vendor SDK (cn.topca.api.cert, not on Maven Central), written from
// ConfigTool's calls. config(json) takes the trusted CA certificates from the "trustCA" entries
// ("caCert": Base64 X.509); entries without one are skipped. The vendor licence and online
// revocation (CRL download) are not reproduced.
package cn.topca.api.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TCA {

	private static volatile List<X509Certificate> trustedCAs = Collections.emptyList();

	public static void config(String json) throws CertApiException {
		JSONObject conf;
		try {
			conf = JSON.parseObject(json);
		} catch (RuntimeException e) {
			throw new CertApiException("TCA_CONFIG_INVALID", e);
		}
		List<X509Certificate> cas = new ArrayList<>();
		JSONArray trust = conf.getJSONArray("trustCA");
		if (trust != null) {
			for (int i = 0; i < trust.size(); i++) {
				String caCert = trust.getJSONObject(i).getString("caCert");
				if (caCert == null || caCert.trim().isEmpty() || "null".equals(caCert)) {
					continue;
				}
				cas.add(Certificate.parse(caCert, "TCA_CA_CERT_INVALID"));
			}
		}
		trustedCAs = cas;
	}

	static List<X509Certificate> getTrustedCAs() {
		return trustedCAs;
	}
}
