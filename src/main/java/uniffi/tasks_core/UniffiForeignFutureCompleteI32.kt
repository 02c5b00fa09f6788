/*
 * JNA callback taking callbackData plus a by-value I32 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI32.UniffiByValue,)
}
