/*
 * JNA callback taking callbackData plus a by-value RustBuffer result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructRustBuffer.UniffiByValue,)
}
