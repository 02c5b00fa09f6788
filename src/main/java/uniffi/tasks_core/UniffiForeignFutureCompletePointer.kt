/*
 * JNA callback taking callbackData plus a by-value Pointer result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompletePointer : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructPointer.UniffiByValue,)
}
