/*
 * JNA callback taking callbackData plus a by-value U8 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU8.UniffiByValue,)
}
