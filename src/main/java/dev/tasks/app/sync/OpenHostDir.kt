/*
 * Creates the directory and any missing parents, returning false when it already exists.
 */
package dev.tasks.app.sync

import java.io.File

suspend fun openHostDir(dir: File): Boolean = dir.mkdirs()
