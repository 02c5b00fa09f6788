package dev.tasks.app.sync

/** Member-name lookup for vaults: no names are known, so it always yields null. */
internal val inviterForVaultNullBlock: suspend (String) -> String? = { null }
