package dev.tasks.app

import dev.tasks.app.sync.SyncConfig

/** The relay URL from the sync configuration. */
suspend fun relayUrl(): String =
    SyncConfig.relayUrl
