/*
 * JNA callback taking callbackData plus a by-value U64 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU64.UniffiByValue,)
}
