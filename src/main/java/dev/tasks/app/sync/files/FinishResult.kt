package dev.tasks.app.sync.files

/**
 * Outcome of finishing a file: Done, Missing uploads, or NotFound.
 */
sealed interface FinishResult {
    data object Done : FinishResult

    // The listed chunks (and the thumbnail if `thumb`) are not uploaded yet.
    data class Missing(
        val chunks: List<Int>,
        val thumb: Boolean,
    ) : FinishResult

    data object NotFound : FinishResult
}
