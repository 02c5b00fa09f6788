package dev.tasks.app.data

import java.io.File

/** Opens the lists the store holds and creates new ones, as a seam. */
interface ListOpener {
    /**
     * Neither call suspends, so each blocks its caller until it finishes.
     */
    fun openAll(filesDir: File): List<Opening>

    fun create(
        filesDir: File,
        name: String,
    ): OpenList
}
