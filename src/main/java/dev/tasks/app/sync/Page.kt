package dev.tasks.app.sync

/** One page of the queue since a cutoff. */
sealed interface Page {
    /**
     * ByteArray field: the data-class equals and hashCode compare it by reference, not by content.
     */
    data class Frames(val bytes: ByteArray, val snapshotCovers: Long?, val more: Boolean) : Page
    data object Gone : Page
}
