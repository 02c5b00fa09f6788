package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.Deletion
import uniffi.tasks_core.DeletionPick

class AccountDeleter(private val vault: DeletionVault) {
    private val stateFlow = MutableStateFlow<DeletionState>(DeletionState.Idle)
    private var permanent = false

    /**
     * Runs one step. A failure is logged and comes back as null; if it can never succeed on a
     * retry, that is remembered in [permanent]. Cancellation is passed on untouched.
     */
    private suspend fun <T> attempt(step: String, block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that coroutine cancellation is never logged,
            // marked permanent or turned into null.
            throw e
        } catch (e: Exception) {
            log(step, e)
            // Only a permanent failure sets the flag; a failure a retry might fix leaves it as it
            // is.
            if (isPermanent(e)) permanent = true
            null
        }

    private fun publish(s: DeletionState): DeletionState {
        stateFlow.value = s
        return s
    }

    private fun log(step: String, e: Exception) {
        // Only the exception's class name is logged, never its message.
        LOG.log(Level.INFO, "deletion $step: ${e.javaClass.simpleName}")
    }

    companion object {
        private val LOG = Logger.getLogger(AccountDeleter::class.java.name)

        /**
         * The "by:" prefix must match the filter in fingerprint, or these steps drop out of it.
         */
        fun by(vaultDeviceId: String) = "by:$vaultDeviceId"

        fun handed(listId: String) = "handed:$listId"

        fun leaving(listId: String) = "leaving:$listId"

        fun listDone(listId: String) = "done:$listId"

        /** The sorted "by:" steps followed by the sorted list-to-member picks, joined with "|". */
        internal fun fingerprint(record: Deletion): String =
            (record.done.filter { it.startsWith("by:") }.sorted() +
                record.picks.map { "${it.listId}>${it.memberId}" }.sorted()).joinToString("|")

        /** Failures that a retry cannot fix; 401, 408 and 429 are worth trying again. */
        internal fun isPermanent(e: Throwable): Boolean =
            e is PermanentStep || e is UnsendableChangeException || e is CoreException ||
                (e is RelayException && e.code in 400 until 500 &&
                    e.code != 401 && e.code != 408 && e.code != 429)

        /**
         * The failed lists plus the recorded ones that are not open, each shown by its recorded
         * name, or by its id when that name is missing or blank.
         */
        fun unopenedListNames(
            failed: List<String>,
            recorded: List<Pair<String, String>>,
            open: Set<String>,
        ): List<String> {
            // With duplicate ids in recorded, the last name wins.
            val names = recorded.toMap()
            // Failed ids come first and distinct keeps the first copy, so with failed ["a"],
            // recorded [("a","A"),("b"," ")] and nothing open, the result is ["A","b"].
            return (failed + recorded.map { it.first }.filter { it !in open })
                .distinct()
                .map { id -> names[id]?.trim()?.takeIf { it.isNotEmpty() } ?: id }
        }

        /** [added] replaces any pick in [now] for the same list; one pick per list is kept. */
        internal fun merged(now: List<DeletionPick>, added: List<DeletionPick>): List<DeletionPick> =
            (now.filter { pick -> added.none { it.listId == pick.listId } } + added)
                .distinctBy { it.listId }
    }

    private sealed interface ListStep {
        data object Behind : ListStep

        data object Done : ListStep

        data class Needs(val choice: NextOwnerChoice) : ListStep
    }

    /** The saved deletion record; every change is written back to the vault. */
    private inner class Progress(record: Deletion) {
        private var picks: List<DeletionPick> = record.picks
        private val done: MutableList<String> = record.done.toMutableList()

        fun contains(step: String) = step in done

        /** The member picked last for [listId], if any. */
        fun pickFor(listId: String): String? = picks.lastOrNull { it.listId == listId }?.memberId

        suspend fun mark(step: String) {
            // Marking a step twice writes nothing the second time.
            if (step in done) return
            done.add(step)
            save()
        }

        suspend fun dropPick(listId: String) {
            // Saves even when no pick for listId existed.
            picks = picks.filter { it.listId != listId }
            save()
        }

        private suspend fun save() {
            // done is copied, so later marks do not change a record already handed to the vault.
            vault.setDeletion(Deletion(picks, done.toList()))
        }
    }

    private sealed interface Takeover {
        data class Asks(val device: String) : Takeover

        data object Auto : Takeover

        data object No : Takeover
    }
}
