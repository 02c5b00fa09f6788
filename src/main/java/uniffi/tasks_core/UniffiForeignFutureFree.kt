/*
 * JNA callback given a Long handle; UniffiForeignFuture stores one in its free field.
 */
package uniffi.tasks_core

internal fun interface UniffiForeignFutureFree : com.sun.jna.Callback {
    fun callback(`handle`: Long)
}
