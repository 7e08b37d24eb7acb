/*
 * Generates a key pair via WgKeyGenJvm and copies its base64 private and public keys, in that
 * order, into the core WgKeyPair.
 */
package com.renvovel.desktop.paid

import com.renvovel.core.client.WgKeyGen
import com.renvovel.core.client.WgKeyPair
import com.renvovel.crypto.WgKeyGenJvm

/**
 * JVM [WgKeyGen] backed by the shared [WgKeyGenJvm].
 */
class DesktopWgKeyGen : WgKeyGen {
    override fun generate(): WgKeyPair {
        val kp = WgKeyGenJvm.generate()
        return WgKeyPair(kp.privateKeyBase64, kp.publicKeyBase64)
    }
}
