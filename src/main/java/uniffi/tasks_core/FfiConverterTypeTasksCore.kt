/*
 * Passes a TasksCore across the boundary as a raw native pointer. lower and write hand out the
 * pointer from uniffiClonePointer, while lift and read wrap an incoming pointer in a new
 * TasksCore.
 */
package uniffi.tasks_core

import com.sun.jna.Pointer

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeTasksCore: FfiConverter<TasksCore, Pointer> {
    override fun lower(value: TasksCore): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): TasksCore {
        return TasksCore(value)
    }

    override fun read(buf: ByteBuffer): TasksCore {
        // Pointers are always exchanged as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Fixed at 8 to match the single putLong in write, whatever the object holds.
     */
    override fun allocationSize(value: TasksCore) = 8UL

    override fun write(value: TasksCore, buf: ByteBuffer) {
        // Pointers are always exchanged as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
