package uniffi.tasks_core

/**
 * Lifts the error buffer of a failed FFI call into an error value.
 */
internal interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Each error type E has its own implementation, and the buffer arrives by value.
     */
    fun lift(error_buf: RustBuffer.ByValue): E
}
