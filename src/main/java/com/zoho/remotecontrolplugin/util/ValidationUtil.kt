/*
 * Checks whether an app uid owns a given package signed by a certificate whose SHA-256 hex is
 * known.
 */
package com.zoho.remotecontrolplugin.util

import android.content.Context
import android.content.pm.PackageManager

import java.security.MessageDigest

object ValidationUtil {
    /** True when the uid's packages hold appId and that package is signed with the certificate of the given SHA-256 hex. */
    fun isValidUid(context: Context, uid: Int, appId: String?, certificate: String?): Boolean {
        if (appId == null || certificate == null) return false
        val packageManager = context.packageManager
        val packages = packageManager.getPackagesForUid(uid) ?: return false
        // appId must be one of the uid's own packages; a shared uid can list several.
        if (appId !in packages) return false
        return try {
            val signingInfo = packageManager.getPackageInfo(appId, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?: return false
            // Passes if any current signer's certificate hashes to the given hex; case is ignored,
            // so uppercase hex matches the lowercase output of sha256Hex.
            signingInfo.apkContentsSigners.any { sha256Hex(it.toByteArray()).equals(certificate, ignoreCase = true) }
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Two lowercase hex digits per byte, e.g. 0x0f becomes "0f", giving 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
