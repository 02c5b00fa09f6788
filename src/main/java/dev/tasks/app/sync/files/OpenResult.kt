/*
 * Opening an attachment yields its bytes, a file on disk, Gone, or Failed.
 */
package dev.tasks.app.sync.files

sealed interface OpenResult {
    class Bytes(
        val bytes: ByteArray,
    ) : OpenResult

    class File(
        val file: java.io.File,
    ) : OpenResult

    data object Gone : OpenResult

    data object Failed : OpenResult
}
