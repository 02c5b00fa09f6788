/*
 * For a ready account, shows the welcome screen and rechecks sync, then rechecks again if the
 * keeper refills a positive count.
 */
package dev.tasks.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.SyncHub

suspend fun migrateAccount(
  hub: SyncHub,
  account: AccountKeeper?,
  accountState: State<AccountState?>,
  accountScreen: MutableState<String?>,
) {
  // Any other state, including null, leaves the screen and sync untouched.
  if (accountState.value !is AccountState.Ready) return
  accountScreen.value = "welcome"
  hub.recheck()
  val keeper = account ?: return
  if (keeper.refillAfterMigration(waitingForGroups()) > 0) {
    hub.recheck()
  }
}
