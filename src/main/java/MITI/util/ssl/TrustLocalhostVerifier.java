/*
 * Accepts a host name only when it equals localhost in any letter case; the session is never
 * consulted.
 */
package MITI.util.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts the host name localhost.
 */
public class TrustLocalhostVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return "localhost".equalsIgnoreCase(hostname);
	}
}
