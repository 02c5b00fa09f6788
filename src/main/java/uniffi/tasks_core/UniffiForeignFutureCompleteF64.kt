/*
 * JNA callback taking callbackData plus a by-value F64 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF64.UniffiByValue,)
}
