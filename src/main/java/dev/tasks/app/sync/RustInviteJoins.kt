package dev.tasks.app.sync

import java.io.File
import uniffi.tasks_core.InviteJoin
import uniffi.tasks_core.resumeInviteJoins

/** [InviteJoins] over the UniFFI static functions, rooted at the app's `filesDir`. */
object RustInviteJoins : InviteJoins {
    /**
     * The core takes a plain path string, so filesDir is passed as its path.
     */
    override fun start(filesDir: File, link: String, name: String): InviteJoinPort =
        RustInviteJoin(InviteJoin.start(filesDir.path, link, name))

    /**
     * Each resumed join is wrapped separately. An empty result gives an empty list.
     */
    override fun resume(filesDir: File): List<InviteJoinPort> =
        resumeInviteJoins(filesDir.path).map { RustInviteJoin(it) }
}
