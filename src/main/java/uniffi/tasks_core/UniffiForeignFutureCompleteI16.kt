/*
 * JNA callback taking callbackData plus a by-value I16 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI16.UniffiByValue,)
}
