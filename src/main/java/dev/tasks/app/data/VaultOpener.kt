package dev.tasks.app.data

import java.io.File

/**
 * Opens the vault core from the app's files directory.
 */
interface VaultOpener {
    /**
     * Not a suspend function; callers choose the thread for this file access.
     */
    fun open(filesDir: File): VaultPort
}
