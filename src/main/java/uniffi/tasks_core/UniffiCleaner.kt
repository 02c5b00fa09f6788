/*
 * Pairs an object with a Runnable cleanup task and returns a Cleanable handle.
 */
package uniffi.tasks_core

public interface UniffiCleaner {
    public interface Cleanable {
        public fun clean()
    }

    public fun register(value: Any, cleanUpTask: Runnable): Cleanable

    public companion object
}
