/*
 * Puts the activity into edge-to-edge mode with a transparent status bar and a navigation bar
 * scrimmed by LightScrim or DarkScrim, both styled by dark.
 */
package dev.tasks.app

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

suspend fun MainActivity.applyEdgeToEdge(dark: Boolean) {
  enableEdgeToEdge(
    statusBarStyle =
      SystemBarStyle.auto(
        lightScrim = android.graphics.Color.TRANSPARENT,
        darkScrim = android.graphics.Color.TRANSPARENT,
      ) { dark },
    navigationBarStyle =
      SystemBarStyle.auto(
        lightScrim = LightScrim,
        darkScrim = DarkScrim,
      ) { dark },
  )
}
