/*
 * JNA callback taking callbackData plus a by-value F32 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF32.UniffiByValue,)
}
