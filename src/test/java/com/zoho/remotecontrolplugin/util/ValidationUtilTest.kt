/*
 * Checks isValidUid against a package installed in Robolectric's package manager with one signing
 * certificate and mapped to uid 10100.
 */
package com.zoho.remotecontrolplugin.util

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ValidationUtilTest {

    @Test
    fun callerMustHoldTheAppAndItsSigningCertificate() {
        val context = RuntimeEnvironment.getApplication()
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        // The first assertion expects sha256 below to be the SHA-256 of these signature bytes.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3))))
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = "com.example.client"
            this.signingInfo = signingInfo
        })
        packageManager.setPackagesForUid(10100, "com.example.client")
        // Given in uppercase while sha256Hex yields lowercase, so the passing case also relies on
        // the case-insensitive comparison.
        val sha256 = "039058C6F2C0CB492C533B0A4D14EF77CC0F78ABCCCED5287D84A1A2011CFB81"

        assertTrue(ValidationUtil.isValidUid(context, 10100, "com.example.client", sha256))
        // Changing the first two hex digits makes the hash differ, so the check fails.
        assertFalse(ValidationUtil.isValidUid(context, 10100, "com.example.client", "00" + sha256.drop(2)))
        // Uid 10200 has no packages mapped, so the check fails before reaching signatures.
        assertFalse(ValidationUtil.isValidUid(context, 10200, "com.example.client", sha256))
    }
}
