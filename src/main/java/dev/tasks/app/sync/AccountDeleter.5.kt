package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import uniffi.tasks_core.Role

class AccountDeleter internal constructor(
    private val lists: suspend () -> List<DeletionList>,
    private val unopenedLists: suspend () -> List<String>,
) {
    /** The names of the lists the device has not opened. If they cannot be read, no names are returned. */
    suspend fun unopened(): List<String> =
        try {
            unopenedLists()
        } catch (e: CancellationException) {
            // Rethrown before the general catch below, so cancelling the caller is not turned into
            // an empty result.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            LOG.log(Level.WARNING, "deletion: the unopened lists could not be read: ${e.javaClass.simpleName}")
            emptyList()
        }

    /** The next-owner choice of every list the deleting account owns. A list is skipped when it is not
     *  configured for sync, has no group, is already being removed, has no active member that is this
     *  account, has no owner entry for that member, or cannot be read. */
    suspend fun choices(): List<NextOwnerChoice> {
        val choices = ArrayList<NextOwnerChoice>()
        for (list in lists()) {
            try {
                val info = list.syncInfo()
                if (!info.configured || info.groupId == null) continue
                if (list.removed()) continue
                val members = list.members()
                // Only an active member marked as this account counts; an inactive one leaves the
                // list out.
                val you = members.firstOrNull { it.isYou && it.active } ?: continue
                // The owner entry must carry the same member id as that active member.
                if (!members.any { it.role == Role.OWNER && it.memberId == you.memberId }) continue
                choiceOf(list, members)?.let { choices.add(it) }
            } catch (e: CancellationException) {
                // A cancellation must propagate, not be logged as a list that could not be read.
                throw e
            } catch (e: Exception) {
                // A failing list is logged and skipped, so the remaining lists are still checked.
                log("choices", e)
            }
        }
        return choices
    }

    companion object {
        private val LOG = Logger.getLogger("tasks.deletion")
    }
}
