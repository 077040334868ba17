package com.zallaren.util;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key and trust managers of the HTTPS server, from the PKCS12 keystore on the class path: one
 * self-signed certificate for localhost and 127.0.0.1.
 */
public class KeyStoreHelper {

	private static final String KEYSTORE_RESOURCE = "/nixr.p12";
	private static final char[] KEYSTORE_PASSWORD = "nixrobot".toCharArray();

	private static KeyStore loadKeyStore() throws Exception {
		try (InputStream input = KeyStoreHelper.class.getResourceAsStream(KEYSTORE_RESOURCE)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(input, KEYSTORE_PASSWORD);
			return keyStore;
		}
	}

	public static KeyManager[] getKeyManagers() throws Exception {
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(loadKeyStore(), KEYSTORE_PASSWORD);
		return factory.getKeyManagers();
	}

	public static TrustManager[] getTrustManagers() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(loadKeyStore());
		return factory.getTrustManagers();
	}
}
