/*
 * Runs updater.check and hands its result, the offered state and a false flag to
 * MainActivity.noteUpdate.
 */
package dev.tasks.app

import androidx.compose.runtime.MutableState

import dev.tasks.app.update.LatestVersion
import dev.tasks.app.update.UpdateCheck

suspend fun MainActivity.runUpdateCheck(
  updater: UpdateCheck,
  offered: MutableState<LatestVersion?>,
) {
  MainActivity.noteUpdate(updater, offered, updater.check(), false)
}
