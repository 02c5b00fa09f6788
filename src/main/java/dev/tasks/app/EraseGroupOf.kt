package dev.tasks.app

import dev.tasks.app.sync.AccountApi
import dev.tasks.app.sync.DeletionList
import dev.tasks.app.sync.SyncConfig
import okhttp3.OkHttpClient

/** Erases a group through the relay named by `list`'s sync info, or the default relay. */
internal suspend fun eraseGroupOf(
    list: DeletionList, groupId: String, secondId: String, thirdId: String, client: OkHttpClient,
) {
    // The relay comes from this list's sync info; the default applies only when absent.
    val relay = list.syncInfo().relayUrl ?: SyncConfig.relayUrl
    AccountApi(relay, client).eraseGroup(groupId, secondId, thirdId)
}
