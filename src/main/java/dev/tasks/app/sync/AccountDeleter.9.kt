package dev.tasks.app.sync

import kotlinx.coroutines.flow.StateFlow

class AccountDeleter(
    private val vault: DeletionVault,
    private val lists: suspend () -> List<DeletionList>,
    private val relay: AccountRelay,
    private val auth: suspend () -> AccountAuth?,
    private val steps: DeletionSteps,
    private val state: StateFlow<DeletionState>,
) {
    private var permanent = false

    private suspend fun pass(p: Progress): DeletionState {
        permanent = false
        val noticed = attempt("notice") { vault.accountDeleted() } ?: return failed()
        if (noticed) return finishAndWipe()

        beforeNotice(p)?.let { return it }
        return finishAndWipe()
    }

    private suspend fun beforeNotice(p: Progress): DeletionState? {
        val waiting =
            attempt("barrier") {
                val noticed = vault.accountDeleted()
                // The barrier runs once per progress. Missing auth or a refused relay leaves it
                // unmarked and fails the pass.
                if (!p.contains("barrier")) {
                    val a = auth() ?: return@attempt null
                    if (!relay.deleting(a)) return@attempt null
                    if (!noticed) vault.postDeleting()
                    vault.clearPasses()
                    p.mark("barrier")
                }
                steps.pullVault()
                if (p.contains("acks")) emptyList()
                else {
                    // A deletion already noticed needs no acks. Acks are marked only once none are
                    // pending.
                    val pending = if (noticed) emptyList() else missingAcks()
                    if (pending.isEmpty()) p.mark("acks")
                    pending
                }
            } ?: return failed()
        if (waiting.isNotEmpty()) return DeletionState.Waiting(waiting)

        // Keep walking every list, but remember a Behind step.
        val choices = mutableListOf<String>()
        var behind = false
        val all = attempt("lists") { lists() } ?: return failed()
        for (list in all) {
            // A failing list step yields null and counts as Behind, so the remaining lists are
            // still walked.
            when (val step = attempt("list") { listStep(list, p) } ?: ListStep.Behind) {
                ListStep.Done -> {}
                ListStep.Behind -> behind = true
                is ListStep.Needs -> choices.add(step.choice)
            }
        }
        // Pending picks win over a Behind list; failure is reported only when no list needs a
        // choice.
        if (choices.isNotEmpty()) return DeletionState.NeedsPicks(choices)
        if (behind) return failed()
        return null
    }
}
