package dev.tasks.app

import dev.tasks.app.data.VaultPort
import java.io.IOException

/** The vault's relay URL from its sync info; no relay is an IOException. */
suspend fun relayUrlOf(port: VaultPort): String =
    port.syncInfo().relayUrl ?: throw IOException("no relay")
