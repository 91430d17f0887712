/*
 * Builds TLS socket factories whose only trust manager is a CustomX509TrustManager, either
 * standalone or installed in an OkHttp builder. It also provides the platform's default X.509
 * trust manager and wraps each certificate of an array in CustomCertificate.
 */
package com.melnetix.androidplayer

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * This is a getter, so each read builds a new trust manager and SSL context.
 */
val customSslSocketFactory: SSLSocketFactory get() = createSslSocketFactory(CustomX509TrustManager())

fun OkHttpClient.Builder.useCustomSslSocketFactory(): OkHttpClient.Builder {
	val customX509TrustManager = CustomX509TrustManager()
	val sslSocketFactory = createSslSocketFactory(customX509TrustManager)

	// OkHttp takes the trust manager alongside the factory, and the same instance is passed to
	// both.
	sslSocketFactory(sslSocketFactory, customX509TrustManager)
	return this
}

private fun createSslSocketFactory(tm: X509TrustManager): SSLSocketFactory {
	val sslContext = SSLContext.getInstance("TLS").apply {
		init(null, arrayOf(tm), null)
	}

	return sslContext.socketFactory
}

internal fun getPlatformX509TrustManager(): X509TrustManager {
	val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())

	// A null KeyStore makes the factory use the system's default trusted CAs.
	factory.init(null as KeyStore?)

	return factory.trustManagers.firstOrNull() as? X509TrustManager
		?: throw Exception("Cannot get X.509 thrust manager")
}

internal fun Array<X509Certificate>.toCustomCerts(): Array<X509Certificate> = map { CustomCertificate(it) }.toTypedArray()
