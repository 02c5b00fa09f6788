package dev.tasks.app.sync

internal class AccountDeleter(
    private val relay: AccountRelay,
    private val steps: DeletionSteps,
    /** Gives the relay that a list's group is erased through. */
    private val eraseRelay: suspend (DeletionList) -> AccountRelay,
) {
    /**
     * Erase the list's group from the relay and report what is left to do: done when the group
     * is gone, otherwise a choice of the next owner among the list's members, if there is one.
     */
    private suspend fun erase(list: DeletionList, group: String, p: Progress): ListStep {
        // A missing token or an empty member id is a permanent failure, raised before the relay is
        // called.
        val token = list.relayToken() ?: throw PermanentStep("a synced list with no token")
        val me = list.myRelayMember().also { if (it.isEmpty()) throw PermanentStep("no relay member") }
        val result =
            try {
                eraseRelay(list).eraseGroup(group, me, token)
            } catch (e: RelayException) {
                // The relay no longer has the group, so it counts as erased.
                if (e.code != 404 && e.code != 410) throw e
                EraseResult.Erased
            }
        // Only a Members result falls through: the list is pushed onto the steps before a next
        // owner is sought.
        when (result) {
            EraseResult.Erased -> {
                p.mark(listDone(list.id))
                return ListStep.Done
            }
            is EraseResult.Members -> steps.push(list)
            EraseResult.Vault -> throw PermanentStep("a list's group read as a vault")
        }
        // The group still has members: look for one to hand the list to.
        val members = list.members()
        val choice = choiceOf(list, members)
        // With no member to choose, the list is left Behind rather than failing.
        return if (choice != null) ListStep.Needs(choice) else ListStep.Behind
    }
}
