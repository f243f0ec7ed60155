/*
 * X.509 trust manager that forwards every check to the first X509TrustManager produced by the
 * factory for the default algorithm. The delegate is looked up once, in the constructor, so
 * construction fails with IllegalStateException when the factory throws or offers no
 * X509TrustManager.
 */
package com.evriza.ermin;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks certificates with the platform's default trust
 * manager.
 */
final class SystemTrustManager implements X509TrustManager {
	private final X509TrustManager delegate;

	public SystemTrustManager() {
		delegate = findDefaultTrustManager();
	}

	private static X509TrustManager findDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// Reached only when the factory returns no X509TrustManager.
		throw new IllegalStateException("No X509TrustManager available");
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

	public final void checkClientTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {
		delegate.checkClientTrusted(certs, authType);
	}

	public final void checkServerTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {
		// Exceptions from the delegate, such as one for an untrusted chain, pass through
		// unchanged.
		delegate.checkServerTrusted(certs, authType);
	}
}
