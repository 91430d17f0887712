@file:JvmName("CertInstallerKt")

package com.melnetix.androidplayer

import android.content.ComponentName
import android.content.Context

/**
 * Installs the CA certificate (DER or PEM bytes) as trusted by the system, through the device
 * owner's device policy. Returns false if the system could not install it.
 */
fun installCaCert(context: Context, certificate: ByteArray): Boolean {
    return context.getDevicePolicyManager().installCaCert(ComponentName(context, AdminReceiver::class.java), certificate)
}
