package uniffi.tasks_core

/**
 * Wraps a java.lang.ref cleanable so clean() can run the clean-up ahead of collection.
 */
internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
