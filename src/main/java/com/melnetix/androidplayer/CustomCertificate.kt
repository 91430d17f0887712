package com.melnetix.androidplayer

import java.math.BigInteger
import java.security.Principal
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date

/**
 * An X.509 certificate that answers everything from the wrapped one, except that its validity
 * dates are not checked while ClockManager says the system clock cannot be trusted yet (a device
 * that boots with a clock in the past would otherwise reject every server certificate as not yet
 * valid). Signatures and the chain of trust are checked as usual.
 */
class CustomCertificate(private val certificate: X509Certificate) : X509Certificate() {
    /**
     * This check uses the current time and is skipped in full, expiry included, while the clock is
     * not trusted.
     */
    override fun checkValidity() {
        if (ClockManager.isTimeAvailable) {
            certificate.checkValidity()
        }
    }

    /**
     * The same skip applies when a date is given, so a caller's own date is ignored as well until
     * the clock is trusted.
     */
    override fun checkValidity(date: Date) {
        if (ClockManager.isTimeAvailable) {
            certificate.checkValidity(date)
        }
    }

    override fun getVersion(): Int = certificate.version

    override fun getSerialNumber(): BigInteger = certificate.serialNumber

    /**
     * getIssuerDN is deprecated but abstract in X509Certificate, so the wrapper has to override
     * it.
     */
    @Suppress("DEPRECATION")
    override fun getIssuerDN(): Principal = certificate.issuerDN

    @Suppress("DEPRECATION")
    override fun getSubjectDN(): Principal = certificate.subjectDN

    override fun getNotBefore(): Date = certificate.notBefore

    override fun getNotAfter(): Date = certificate.notAfter

    override fun getTBSCertificate(): ByteArray = certificate.tbsCertificate

    override fun getSignature(): ByteArray = certificate.signature

    override fun getSigAlgName(): String = certificate.sigAlgName

    override fun getSigAlgOID(): String = certificate.sigAlgOID

    override fun getSigAlgParams(): ByteArray? = certificate.sigAlgParams

    override fun getIssuerUniqueID(): BooleanArray? = certificate.issuerUniqueID

    override fun getSubjectUniqueID(): BooleanArray? = certificate.subjectUniqueID

    override fun getKeyUsage(): BooleanArray? = certificate.keyUsage

    override fun getBasicConstraints(): Int = certificate.basicConstraints

    override fun getEncoded(): ByteArray = certificate.encoded

    /**
     * Signature checks go straight to the wrapped certificate; the wrapper changes only the
     * validity checks.
     */
    override fun verify(key: PublicKey) {
        certificate.verify(key)
    }

    override fun verify(key: PublicKey, sigProvider: String?) {
        certificate.verify(key, sigProvider)
    }

    /**
     * Logs and error messages show the wrapped certificate's text.
     */
    override fun toString(): String = certificate.toString()

    override fun getPublicKey(): PublicKey = certificate.publicKey

    override fun hasUnsupportedCriticalExtension(): Boolean = certificate.hasUnsupportedCriticalExtension()

    override fun getCriticalExtensionOIDs(): MutableSet<String>? = certificate.criticalExtensionOIDs

    override fun getNonCriticalExtensionOIDs(): MutableSet<String>? = certificate.nonCriticalExtensionOIDs

    override fun getExtensionValue(oid: String): ByteArray? = certificate.getExtensionValue(oid)
}
