/*
 * JNA callback taking callbackData plus a by-value Void result struct.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructVoid.UniffiByValue,)
}
