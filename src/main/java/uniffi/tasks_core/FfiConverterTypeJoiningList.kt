/*
 * Moves JoiningList objects across the native boundary as pointers: lift and lower convert
 * directly, while read and write carry the pointer's address as an 8-byte long inside a buffer.
 */
package uniffi.tasks_core

import com.sun.jna.Pointer

import java.nio.ByteBuffer

public object FfiConverterTypeJoiningList: FfiConverter<JoiningList, Pointer> {
    override fun lower(value: JoiningList): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): JoiningList {
        return JoiningList(value)
    }

    override fun read(buf: ByteBuffer): JoiningList {
        // Pointers are read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: JoiningList) = 8UL

    /**
     * Goes through lower, so the stored address comes from uniffiClonePointer.
     */
    override fun write(value: JoiningList, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
