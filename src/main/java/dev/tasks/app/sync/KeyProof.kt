package dev.tasks.app.sync

/**
 * A key-possession proof: a nonce and its signature.
 *
 * [toString] leaves the bytes out.
 */
class KeyProof internal constructor(
    val nonce: ByteArray,
    val signature: ByteArray,
) {
    /**
     * Keeps the nonce and signature bytes out of logs and string templates.
     */
    override fun toString() = "KeyProof"
}
