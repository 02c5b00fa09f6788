package dev.tasks.app.data

import java.io.IOException

/**
 * Whether any list on the phone is sealed under an account this phone no longer holds.
 */
interface SealedStores {
    /** True if this phone holds any list sealed under an account it no longer has. */
    @Throws(IOException::class)
    fun any(): Boolean
}
