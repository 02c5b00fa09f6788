package dev.tasks.app.sync

import java.io.IOException

/**
 * Open so narrower relay refusals can still be caught as this.
 */
open class RelayException(
    val code: Int,
    message: String,
    val revoked: Boolean = false,
    /** The relay refused what this device asked to do, not who it is. */
    val authority: Boolean = false,
) : IOException(message)
