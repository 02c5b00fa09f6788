/*
 * Sets the app's night mode from the current display theme.
 */
package dev.tasks.app

import androidx.compose.runtime.State

import dev.tasks.app.data.Display

suspend fun MainActivity.applyNightMode(displayState: State<Display>) {
  setAppNightMode(displayState.value.theme)
}
