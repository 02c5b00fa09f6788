package uniffi.tasks_core

import com.sun.jna.Callback

/**
 * Continuation callback used when polling a Rust future. It receives the
 * data value that was passed along with the poll and the poll result.
 */
internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * data is the value given when polling, so the caller can tell which poll finished.
     */
    fun callback(data: Long, pollResult: Byte)
}
