/*
 * Reads and writes an optional TaskDetail by putting a flag byte before the encoding
 * FfiConverterTypeTaskDetail supplies. For null, only the flag is written.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeTaskDetail: FfiConverterRustBuffer<TaskDetail?> {
    override fun read(buf: ByteBuffer): TaskDetail? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTaskDetail.read(buf)
    }

    override fun allocationSize(value: TaskDetail?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // If the inner converter reports 20 bytes, the total is 21, with one byte for the
            // flag.
            return 1UL + FfiConverterTypeTaskDetail.allocationSize(value)
        }
    }

    override fun write(value: TaskDetail?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTaskDetail.write(value, buf)
        }
    }
}
