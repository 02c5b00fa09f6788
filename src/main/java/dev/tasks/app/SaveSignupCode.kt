/*
 * Saves the signup code, which may be null, into the opened vault, and skips the save when no
 * vault is open.
 */
package dev.tasks.app

import dev.tasks.app.data.VaultHolder

suspend fun saveSignupCode(value: String?) {
  VaultHolder.opened()?.setSignupCode(value)
}
