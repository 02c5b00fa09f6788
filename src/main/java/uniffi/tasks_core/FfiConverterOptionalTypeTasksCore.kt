/*
 * Handles a nullable TasksCore in byte-buffer form: a 0 byte means null, and a 1 byte is followed
 * by whatever FfiConverterTypeTasksCore encodes.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeTasksCore: FfiConverterRustBuffer<TasksCore?> {
    override fun read(buf: ByteBuffer): TasksCore? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTasksCore.read(buf)
    }

    override fun allocationSize(value: TasksCore?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTasksCore.allocationSize(value)
        }
    }

    override fun write(value: TasksCore?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The flag must come before the payload because read consumes it first to decide
            // whether to parse further.
            buf.put(1)
            FfiConverterTypeTasksCore.write(value, buf)
        }
    }
}
