// Stand-in for the CA vendor SDK (cn.topca.api.cert, not on Maven Central), written from KSign's
// and ConfigTool's calls. The message is an error code listed in /kd/bos/ca/errorcode.properties.
package cn.topca.api.cert;

public class CertApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertApiException(String errorCode) {
		super(errorCode);
	}

	public CertApiException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
