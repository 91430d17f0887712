package com.melnetix.androidplayer

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * The platform's trust manager, checking server chains wrapped in CustomCertificate, so that the
 * validity dates of a server's certificates are only checked once the clock can be trusted.
 */
class CustomX509TrustManager : X509TrustManager {
    private val platformTrustManager = getPlatformX509TrustManager()

    /**
     * Client chains are checked unchanged, validity dates included.
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        platformTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // Only server chains are wrapped, so only their date checks depend on ClockManager.
        platformTrustManager.checkServerTrusted(chain.toCustomCerts(), authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = platformTrustManager.acceptedIssuers
}
