/*
 * Derives the Ed25519 public key and signatures from a 32-byte seed with Bouncy Castle and returns
 * both in base64; the seed is all the caller keeps.
 */
package com.renvovel.crypto

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** The device's Ed25519 key, kept as its 32-byte seed. */
object Ed25519DeviceKey {
    fun generateSeed(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun publicKeyBase64(seed: ByteArray): String =
        Base64.getEncoder().encodeToString(Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded)

    /**
     * The whole message goes into update in one call before generateSignature.
     */
    fun signBase64(seed: ByteArray, message: ByteArray): String {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(seed, 0))
        signer.update(message, 0, message.size)
        return Base64.getEncoder().encodeToString(signer.generateSignature())
    }
}
