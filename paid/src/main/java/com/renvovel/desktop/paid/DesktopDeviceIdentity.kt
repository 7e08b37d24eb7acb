package com.renvovel.desktop.paid

import com.renvovel.core.client.DeviceIdentity
import com.renvovel.crypto.Ed25519DeviceKey
import java.io.File
import java.util.UUID

/**
 * Desktop implementation of the shared [DeviceIdentity].
 *
 * Keeps an Ed25519 seed in `device.seed` and a stable id in `device.id` inside the
 * given directory, and signs via the shared `Ed25519DeviceKey`. Newly written files
 * are restricted to the owner on a best-effort basis via setReadable/setWritable.
 */
class DesktopDeviceIdentity(dir: File) : DeviceIdentity {

    private val seedFile = File(dir, "device.seed")
    private val idFile = File(dir, "device.id")

    /**
     * seedFile and idFile are declared above because property initializers run in order, and these
     * two calls read them.
     */
    private var seed: ByteArray = loadOrCreateSeed()

    private var deviceId: String = loadOrCreateId()

    override fun deviceId(): String = deviceId

    override fun publicKeyBase64(): String = Ed25519DeviceKey.publicKeyBase64(seed)

    override fun sign(message: ByteArray): String = Ed25519DeviceKey.signBase64(seed, message)

    /**
     * Wipes the stored device seed/id and generates a fresh identity.
     */
    fun reset() {
        // Delete failures are ignored. A seed file that survives is loaded again, so the identity
        // does not change.
        runCatching { seedFile.delete() }
        runCatching { idFile.delete() }
        seed = loadOrCreateSeed()
        deviceId = loadOrCreateId()
    }

    private fun loadOrCreateSeed(): ByteArray {
        if (seedFile.exists()) {
            val b = seedFile.readBytes()
            // A seed of any length other than 32 bytes is replaced with a new one, which also
            // changes the public key.
            if (b.size == 32) return b
        }
        val s = Ed25519DeviceKey.generateSeed()
        seedFile.writeBytes(s)
        restrictToOwner(seedFile)
        return s
    }

    private fun loadOrCreateId(): String {
        if (idFile.exists()) {
            // An empty or whitespace-only id file gets a new UUID.
            val i = idFile.readText().trim().takeIf { it.isNotEmpty() }
            if (i != null) return i
        }
        val i = UUID.randomUUID().toString()
        idFile.writeText(i)
        restrictToOwner(idFile)
        return i
    }
}

/** Also used by [DesktopTokenStore] for the token file. */
internal fun restrictToOwner(f: File) = runCatching {
    // First clear access for everyone, then grant it back to the owner only. Failures and
    // false results are ignored.
    f.setReadable(false, false); f.setReadable(true, true)
    f.setWritable(false, false); f.setWritable(true, true)
}
