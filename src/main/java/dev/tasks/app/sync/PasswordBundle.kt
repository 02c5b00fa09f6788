package dev.tasks.app.sync

/** A password bundle and its locator; toString shows only the size. */
data class PasswordBundle(val locator: String, val bytes: ByteArray) {
    /**
     * Leaves out locator and bytes, so logging a bundle never prints its contents.
     */
    override fun toString(): String = "PasswordBundle(${bytes.size} bytes)"
}
