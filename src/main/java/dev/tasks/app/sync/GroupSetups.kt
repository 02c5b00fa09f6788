package dev.tasks.app.sync

import java.util.WeakHashMap

/**
 * Process-wide holder of one [SyncSetup] per live [SetupPort]. The map is weak on the port, so
 * a setup is held only as long as its port is.
 */
object GroupSetups {

    private val byPort = WeakHashMap<SetupPort, SyncSetup>()

    /**
     * getOrPut runs under the lock, so make runs at most once per live port and concurrent callers
     * share one setup.
     */
    @Synchronized
    fun forPort(port: SetupPort, make: () -> SyncSetup): SyncSetup = byPort.getOrPut(port) { make() }

    @Synchronized
    fun done(port: SetupPort) {
        byPort.remove(port)
    }
}
