package uniffi.tasks_core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin handle to a native JoiningList object: a vault-driven list join in progress. The native
 * object is freed once, when destroy() has run and no call is still in flight, or by the cleaner
 * if this wrapper is collected first.
 */
open class JoiningList : Disposable, AutoCloseable, JoiningListInterface {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registering with the cleaner frees the native object even if destroy() or close() is
        // never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object with no connected Rust object. Any attempt to actually
     * use an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // pointer is already null here, so the registered action frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's own reference. Each call adds 1 while it runs, so the count
     * reaches 0 only after destroy() and after the last running call has finished.
     */
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If calls are still running, the count stays above 0 and the last call to finish
                // does the freeing instead.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // close() goes through destroy(), so a second close() or destroy() does nothing.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means the native object has been freed or is being freed, so no new
            // call may start.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops the c + 1 below from wrapping around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // Each call gets a fresh clone from uniffiClonePointer() rather than the stored
            // pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer comes from the NoPointer constructor, and there is nothing to free.
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_tasks_core_fn_free_joininglist(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // For a NoPointer instance this throws NullPointerException, which is how every method on
        // such an object fails.
        val clone = UniffiLib.INSTANCE.uniffi_tasks_core_fn_clone_joininglist(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clone
    }

    companion object {

        @Throws(CoreException::class)
        fun `start`(`filesDir`: kotlin.String): JoiningList {
            val status = UniffiRustCallStatus()
            val ptr = UniffiLib.INSTANCE.uniffi_tasks_core_fn_constructor_joininglist_start(
                FfiConverterString.lower(`filesDir`),
                status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            return FfiConverterTypeJoiningList.lift(ptr)
        }
    }

    @Throws(CoreException::class)
    override fun `cancel`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_joininglist_cancel(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    @Throws(CoreException::class)
    override fun `join`(`payload`: kotlin.String): TasksCore =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_joininglist_join(
        ptr,
        FfiConverterString.lower(`payload`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeTasksCore.lift(it)
}
    

    @Throws(CoreException::class)
    override fun `joinOverCutOff`(`payload`: kotlin.String, `cutOffDevice`: kotlin.String): TasksCore =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_joininglist_join_over_cut_off(
        ptr,
        FfiConverterString.lower(`payload`),FfiConverterString.lower(`cutOffDevice`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeTasksCore.lift(it)
}
    

    @Throws(CoreException::class)
    override fun `joinRequest`(): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_joininglist_join_request(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    
}
