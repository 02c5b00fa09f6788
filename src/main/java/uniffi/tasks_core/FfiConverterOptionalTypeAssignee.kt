/*
 * Encodes a nullable Assignee inside a RustBuffer as one tag byte, 0 for null and 1 for present. A
 * present value is followed by FfiConverterTypeAssignee's own encoding. read, write and
 * allocationSize must keep this same layout.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeAssignee: FfiConverterRustBuffer<Assignee?> {
    override fun read(buf: ByteBuffer): Assignee? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAssignee.read(buf)
    }

    override fun allocationSize(value: Assignee?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The added 1 is the tag byte that write puts before the value.
            return 1UL + FfiConverterTypeAssignee.allocationSize(value)
        }
    }

    override fun write(value: Assignee?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeAssignee.write(value, buf)
        }
    }
}
