/*
 * JNA callback taking callbackData plus a by-value U32 result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU32.UniffiByValue,)
}
