/*
 * Keeps one Remover per sync port, built lazily by the factory, and passes each list whose port is
 * a configured PeoplePort with a non-idle remover; one list's failure is logged, not fatal.
 */
package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Removers(private val make: suspend (OpenList) -> Remover) {
    /**
     * Keyed by reference, so distinct but equal ports get separate removers.
     */
    private val byPort = IdentityHashMap<SyncPort, Remover>()
    private val lock = Mutex()

    /**
     * The mutex is held across make, so concurrent first calls build only one worker per port.
     */
    suspend fun forList(list: OpenList): Remover = lock.withLock {
        val port = list.sync
        val cached = byPort[port]
        if (cached != null) cached else {
            val worker = make(list)
            byPort[port] = worker
            worker
        }
    }

    suspend fun passAll(lists: List<OpenList>) {
        for (list in lists) {
            try {
                if (list.sync !is PeoplePort) continue
                if (!list.sync.syncInfo().configured) continue
                val remover = forList(list)
                if (remover.idle()) continue
                remover.pass()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.getLogger("Removers").log(Level.INFO, "remover pass failed: ${e.javaClass.simpleName}")
            }
        }
    }
}
