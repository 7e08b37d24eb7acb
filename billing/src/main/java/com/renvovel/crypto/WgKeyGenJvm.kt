/*
 * Makes a new X25519 key pair from SecureRandom on each call and base64-encodes the private and
 * public halves into a WgKeyPair.
 */
package com.renvovel.crypto

import com.renvovel.core.client.WgKeyPair
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/** WireGuard keys: an X25519 pair, both halves in base64. */
object WgKeyGenJvm {
    fun generate(): WgKeyPair {
        val private = X25519PrivateKeyParameters(SecureRandom())
        val b64 = Base64.getEncoder()
        return WgKeyPair(b64.encodeToString(private.encoded), b64.encodeToString(private.generatePublicKey().encoded))
    }
}
