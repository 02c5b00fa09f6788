/*
 * Deletes the directory with all its contents, then recreates it empty.
 */
package dev.tasks.app.sync

import java.io.File

suspend fun rebuildHostDir(dir: File): Boolean {
    dir.deleteRecursively()
    // Returns only whether recreation succeeded, since the result of deleteRecursively is ignored.
    return dir.mkdirs()
}
