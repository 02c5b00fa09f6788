package dev.tasks.app.sync

/** Default vault client factory: always fails, as no factory is configured. */
internal val MissingVaultFactory: (SyncPort) -> Nothing =
    { error("no vault client factory") }
