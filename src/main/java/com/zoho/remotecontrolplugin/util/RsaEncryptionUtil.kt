package com.zoho.remotecontrolplugin.util

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

object RsaEncryptionUtil {
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    // X.509 public key the plugin details are decrypted with. The server's real key is not ours to have:
    // this one was generated here and its private half was not kept, so no answer made here passes the check
    private const val PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqnpzbijjANqDRFBK14jCF/Ay7X+oypFj/dhcWBlkjLMzIYRi2VIXxA2M+9W+esUeFqVglab38sZ7+C5KagBcbu61C8JRal4pAIUouNbzcvCdDjMuy99AUWAyUqGRm3cUHcs5M3+1fCJ1E/KBP6PYRUFCvSOjAHaex68KT16vYwsSAy0owZS7ezKlRxcnCVHUIZsUx0s8S13tmoNZug9S4JdAIavDqAhopQH0uKx+XogRMJ3joXYv3vH3JIlAL+Imh5+dUxzccLE1EcYmUKBI1ad5zIl0wTBh6FWVYlse12LuWNNpSb8xgBLwtsD5W9J5Wu3zKMSXuHTEB0xVd/ZgRwIDAQAB"

    private val publicKey: RSAPublicKey by lazy {
        KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))) as RSAPublicKey
    }

    /** Decrypts what the server encrypted with its private key, one block of the key's size at a time. */
    fun decryptByPublicKey(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, publicKey)
        val blockSize = (publicKey.modulus.bitLength() + 7) / 8
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < data.size) {
            val length = minOf(blockSize, data.size - offset)
            out.write(cipher.doFinal(data, offset, length))
            offset += length
        }
        return out.toByteArray()
    }
}
