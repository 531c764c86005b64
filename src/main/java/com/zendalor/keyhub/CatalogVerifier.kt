/*
 * Checks an Ed25519 signature over the string from CatalogNormalizer.signingPayload. Both inputs
 * are Base64 without line wrapping, and any failure inside runCatching yields false instead of
 * throwing.
 */
package com.zendalor.keyhub

import android.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import kotlin.text.Charsets

object CatalogVerifier {

    fun signingPayload(root: JSONObject): String = CatalogNormalizer.signingPayload(root)

    fun verifyPayload(root: JSONObject, signatureB64: String, publicKeyB64: String): Boolean {
        if (publicKeyB64.isBlank()) return true
        if (signatureB64.isBlank()) return false
        return runCatching {
            val payload = signingPayload(root).toByteArray(Charsets.UTF_8)
            val key = Ed25519PublicKeyParameters(Base64.decode(publicKeyB64, Base64.NO_WRAP), 0)
            val signature = Base64.decode(signatureB64, Base64.NO_WRAP)
            val signer = Ed25519Signer()
            // false sets the signer to verify rather than sign.
            signer.init(false, key)
            signer.update(payload, 0, payload.size)
            signer.verifySignature(signature)
        }.getOrDefault(false)
    }
}
