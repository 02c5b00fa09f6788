package dev.tasks.app.data

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The view prefs as observable state. [Display] is the screen's only say in them: [set]
 * writes through to the prefs. The stored values are read once, at construction.
 *
 * `openOn` is a retired key. It can still be read through [legacyOpenOn] and is removed
 * by [dropLegacyOpenOn].
 */
class DisplayStore(private val prefs: SharedPreferences) {
  /**
   * The stored values are read only here. Later changes made to the prefs by any other path are
   * not seen until a new store is built.
   */
  private val state = MutableStateFlow(read())

  val display: StateFlow<Display> = state.asStateFlow()

  /** Updates the state, then stores both keys in a single edit. */
  fun set(display: Display) {
    // The state changes before the prefs write. apply() is asynchronous, so observers may see the
    // new value before it is on disk.
    state.value = display
    prefs.edit()
      .putString("theme", display.theme.stored)
      .putString("textSize", display.textSize.stored)
      .apply()
  }

  fun legacyOpenOn(): String? = runCatching { prefs.getString("openOn", null) }.getOrNull()

  /** Removes the key with `commit()`, so the removal is written before this returns. */
  fun dropLegacyOpenOn() {
    prefs.edit().remove("openOn").commit()
  }

  /** The list id last stored by [setLastList], if any. */
  fun lastList(): String? = runCatching { prefs.getString("lastList", null) }.getOrNull()

  fun setLastList(listId: String) {
    prefs.edit().putString("lastList", listId).apply()
  }

  /**
   * getString throws when a key holds a non-string value. runCatching turns that into null, so
   * fromStored gets null for that key.
   */
  private fun read() = Display.fromStored(
    runCatching { prefs.getString("theme", null) }.getOrNull(),
    runCatching { prefs.getString("textSize", null) }.getOrNull(),
  )
}
