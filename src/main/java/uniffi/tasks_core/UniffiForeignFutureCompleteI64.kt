/*
 * JNA callback taking callbackData plus a by-value I64 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI64.UniffiByValue,)
}
