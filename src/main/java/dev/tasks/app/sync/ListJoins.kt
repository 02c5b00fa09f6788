/*
 * Serialises every join session on one mutex held in the companion object, so it is shared by all
 * instances, and runs the session block on the IO dispatcher. Within a session, current reuses the
 * open JoiningList only when it was opened for the same files directory, else resumes one from
 * that path, and start opens a fresh one. remember keeps at most one list open at a time. A
 * Handle's join closes its list and passes the resulting core to ListsHolder.
 */
package dev.tasks.app.sync

import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.JoiningList
import uniffi.tasks_core.TasksCore
import uniffi.tasks_core.resumeJoining

/**
 * The real [JoinPort] over `tasks-core`: the guest's join lives in a
 * [JoiningList], which is resumed from the files directory when none is open.
 *
 * All join calls serialise on one lock.
 */
class ListJoins(
    private val filesDir: () -> File,
) : JoinPort {
    override suspend fun <T> session(block: suspend JoinSession.() -> T): T =
        lock.withLock {
            val path = filesDir().path
            withContext(Dispatchers.IO) {
                object : JoinSession {
                    override suspend fun current(): JoinHandle? {
                        // A list opened for another directory is not reused; a null resume is also
                        // remembered, closing the old list.
                        val resumed = joining?.takeIf { joiningDir == path } ?: resumeJoining(path)
                        remember(path, resumed)
                        return resumed?.let { Handle(it) }
                    }

                    override suspend fun start(): JoinHandle {
                        // Closes any open list first, so two are never open while starting.
                        remember(path, null)
                        val started = JoiningList.start(path)
                        remember(path, started)
                        return Handle(started)
                    }
                }.block()
            }
        }

    /**
     * Keeps at most one open [JoiningList]: the previous one is closed when a
     * different handle replaces it.
     */
    private fun remember(dir: String, handle: JoiningList?) {
        val previous = joining
        // Remembering the same handle again, as current does when reusing it, leaves it open.
        if (previous != handle) previous?.close()
        joining = handle
        joiningDir = dir
    }

    private inner class Handle(
        private val list: JoiningList,
    ) : JoinHandle {
        /**
         * Read once, when the handle is made.
         */
        override val request: String = list.joinRequest()

        override suspend fun join(payload: String): OpenList = adopted(list.join(payload))

        override suspend fun joinOverCutOff(
            payload: String,
            cutOffDevice: String,
        ): OpenList = adopted(list.joinOverCutOff(payload, cutOffDevice))

        private suspend fun adopted(core: TasksCore): OpenList {
            // When this list is no longer the remembered one, it is closed directly, since
            // remember does not track it.
            if (joining == list) remember(joiningDir ?: "", null) else list.close()
            return ListsHolder.adopt(core)
        }
    }

    companion object {
        private val lock = Mutex()
        private var joining: JoiningList? = null
        private var joiningDir: String? = null
    }
}
