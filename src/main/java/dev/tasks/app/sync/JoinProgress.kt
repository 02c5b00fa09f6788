package dev.tasks.app.sync

import dev.tasks.app.data.OpenList

/** What the join screen is showing at a given moment. */
sealed interface JoinProgress {
    /** The code to show. */
    data class ShowCode(val code: String) : JoinProgress
    /**
     * A data object: it carries nothing, so one instance serves everywhere.
     */
    data object Waiting : JoinProgress
    data class Joined(val list: OpenList) : JoinProgress
}
