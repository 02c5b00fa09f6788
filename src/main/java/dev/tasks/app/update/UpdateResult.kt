package dev.tasks.app.update

sealed interface UpdateResult {
    data class Available(val latest: LatestVersion) : UpdateResult
    object UpToDate : UpdateResult

    // The check could not be performed.
    object Failed : UpdateResult

    /**
     * Like Failed, Skipped leaves any known About offer unchanged.
     */
    object Skipped : UpdateResult
}
