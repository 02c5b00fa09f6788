package dev.tasks.app.sync

import java.util.IdentityHashMap

/** One [DevicePairJoiner] per open vault, keyed by the vault's port identity. */
object PairJoiners {
    /**
     * Keys match by reference, so two equal but distinct ports get separate joiners.
     */
    private val byPort = IdentityHashMap<PairJoinPort, DevicePairJoiner>()

    @Synchronized
    fun forVault(port: PairJoinPort, make: (PairJoinPort) -> DevicePairJoiner): DevicePairJoiner =
        byPort.getOrPut(port) { make(port) }

    @Synchronized
    fun reset() = byPort.clear()
}
