package uniffi.tasks_core

/**
 * Which part of the attachment a chunk belongs to: the file itself or its thumbnail.
 */
enum class ChunkPart {
    FILE,
    THUMBNAIL;
    /**
     * An empty companion lets extension functions be declared on ChunkPart.Companion.
     */
    companion object
}
