package dev.tasks.app

import dev.tasks.app.sync.AccountApi
import dev.tasks.app.sync.NoticeVault
import dev.tasks.app.sync.SyncConfig
import dev.tasks.app.sync.TombstoneRead
import okhttp3.OkHttpClient

/** Reads the tombstone for `id` through the vault's relay, or the default relay when it names none. */
internal suspend fun fetchTombstone(id: String, vault: NoticeVault, client: OkHttpClient): TombstoneRead {
    // A relay named in the vault's sync info takes precedence over the configured default.
    val relay = vault.syncInfo().relayUrl ?: SyncConfig.relayUrl
    return AccountApi(relay, client).tombstone(id)
}
