/*
 * JNA callback taking callbackData plus a by-value U16 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU16.UniffiByValue,)
}
