/*
 * JNA callback taking callbackData plus a by-value I8 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI8.UniffiByValue,)
}
