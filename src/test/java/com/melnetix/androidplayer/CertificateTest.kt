/*
 * Checks that a CA certificate opened on a device in kiosk mode reaches the device policy service
 * once the user confirms it. A proxy IDevicePolicyManager, registered with Robolectric's
 * ServiceManager, records the bytes handed to installCaCert. The app is made device owner and
 * setupKioskMode runs, after which CertInstaller becomes the handler for viewing a certificate
 * file. The test then starts CertInstaller on that intent and presses the positive button of its
 * confirm dialog. It checks the installed bytes, the toast, and that the activity finishes.
 */
package com.melnetix.androidplayer

import android.app.admin.DevicePolicyManager
import android.app.admin.IDevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CertificateTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()

    @Test
    fun caCertificateOpenedOnTheKioskIsInstalledOnceConfirmed() {
        val app = RuntimeEnvironment.getApplication()
        // The system's device policy service, which installs the CA certificates it is given.
        val installed = mutableListOf<ByteArray>()
        // Each installCaCert call adds the single byte array among its arguments to installed.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDevicePolicyManager::class.java)) { _, method, args ->
            if (method.name == "installCaCert") installed += args.filterIsInstance<ByteArray>().single()
            // Other calls made during setup still get a value of the right kind: false for
            // booleans, 0 for ints and null otherwise. Only installCaCert returns true.
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> method.name == "installCaCert"
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IDevicePolicyManager
        ShadowServiceManager.addBinderService(Context.DEVICE_POLICY_SERVICE, IDevicePolicyManager::class.java, service)
        val certificate = File(temporaryFolder.root, "ca.crt").apply {
            // The bytes of this file are what installCaCert must later receive unchanged.
            writeText("-----BEGIN CERTIFICATE-----\nMIIBszCCAVmgAwIBAgIU\n-----END CERTIFICATE-----\n")
        }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(certificate), "application/x-x509-ca-cert")
        // Before kiosk setup, no activity handles this view intent.
        assertNull(app.packageManager.resolveActivity(view, 0))

        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        setupKioskMode(app)
        // After setupKioskMode runs as device owner, the certificate view intent resolves to
        // CertInstaller.
        assertEquals(CertInstaller::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val controller = Robolectric.buildActivity(CertInstaller::class.java, view).setup()
        val dialog = (controller.get().supportFragmentManager.findFragmentByTag("confirm_cert_install_dialog")
            as DialogFragment).dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Gives the install work, the toast and the finish time to run before the checks.
        HostApplication.runFor(100)

        assertArrayEquals(certificate.readBytes(), installed.single())
        assertEquals(app.getString(R.string.cert_installer_cert_installed), ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
        // Takes the activity through the rest of its lifecycle so that it ends cleanly.
        controller.pause().stop().destroy()
    }
}
