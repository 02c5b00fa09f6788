package uniffi.tasks_core

/**
 * The cleaner of java.lang.ref, used where the runtime has it (Java 9+, Android API 33+).
 */
internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
