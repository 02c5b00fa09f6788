package dev.tasks.app

import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.app.ui.resumedPairingNotice

/** Resumes saved invite joins, then any saved device-pair join, and shows a notice for a resumed pairing. */
suspend fun resumeJoins(joiner: InviteJoiner, pairJoiner: DevicePairJoiner?, vm: TasksViewModel) {
    joiner.resumeAll()
    // A null pairJoiner passes null here; vm is notified only for a non-null notice.
    resumedPairingNotice(pairJoiner?.resume())?.let(vm::notify)
}
