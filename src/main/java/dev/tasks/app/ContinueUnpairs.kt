package dev.tasks.app

import dev.tasks.app.sync.Unpairer

/** Continues all pending unpairs when an unpairer is bound; the report is
 *  not used. */
suspend fun continueUnpairs(unpairer: Unpairer?) {
    // A null unpairer makes this a no-op rather than an error.
    unpairer?.continueAll()
}
