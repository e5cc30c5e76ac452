package MITI.util.ssl;

import MITI.util.rest.RestUtil;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS contexts for REST connections.
 */
public class SSLUtil {

	/**
	 * Accepts any server certificate.
	 */
	private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	/**
	 * Returns a TLS context with the JVM's default trust, except that any server certificate is
	 * accepted when trustAll, or when trustLocal and the URL is on this machine.
	 */
	public static SSLContext getSslContext(URL url, boolean trustLocal, boolean trustAll) throws GeneralSecurityException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, (trustAll || (trustLocal && RestUtil.isLocal(url))) ? TRUST_ALL : null, null);
		return ctx;
	}
}
