package uniffi.tasks_core

/**
 * UniffiRustCallStatusErrorHandler for calls that declare no error type: a CALL_ERROR is not
 * expected there, so its buffer is freed and an InternalException is returned instead.
 */
internal object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
