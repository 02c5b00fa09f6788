package uniffi.tasks_core

/**
 * Wraps a JNA cleanable so clean() can run the clean-up ahead of collection.
 */
internal class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
