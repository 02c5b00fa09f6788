package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.Unpairer

/** Unpairs the list's device only when an unpairer is bound; false otherwise. */
suspend fun unpairIfPresent(unpairer: Unpairer?, list: OpenList, keyId: String): Boolean =
    unpairer?.unpairListDevice(list, keyId) ?: false
