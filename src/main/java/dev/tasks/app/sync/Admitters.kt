package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.util.IdentityHashMap

/**
 * One admitter per pairing port, so two admissions of the same open list meet the same admitter.
 */
internal object Admitters {
    /**
     * Keyed by reference identity, so equal but distinct ports get separate admitters; entries are
     * never removed.
     */
    private val byPort = IdentityHashMap<PairingPort, Admitter>()

    fun forList(list: OpenList): Admitter {
        // A list whose sync is not a PairingPort fails with SyncOff.
        val port = list.sync as? PairingPort
            ?: throw PairingFailure("SyncOff")
        return forPort(port)
    }

    /** The retained admitter for a port, created on first use. */
    @Synchronized fun forPort(port: PairingPort): Admitter =
        byPort.getOrPut(port) { Admitter(port) }
}
