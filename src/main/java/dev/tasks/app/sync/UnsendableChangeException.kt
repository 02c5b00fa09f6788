package dev.tasks.app.sync

import java.io.IOException

/**
 * A change on this device that is too large to sync.
 */
class UnsendableChangeException : IOException("a change on this device is too large to sync")
