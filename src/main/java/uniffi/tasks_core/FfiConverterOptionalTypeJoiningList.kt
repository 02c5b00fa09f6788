/*
 * Encodes a nullable JoiningList inside a RustBuffer as one tag byte, 0 for null and 1 for
 * present. A present value is followed by FfiConverterTypeJoiningList's own encoding. read, write
 * and allocationSize must keep this same layout together.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeJoiningList: FfiConverterRustBuffer<JoiningList?> {
    override fun read(buf: ByteBuffer): JoiningList? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeJoiningList.read(buf)
    }

    override fun allocationSize(value: JoiningList?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The added 1 is the tag byte that write puts before the value.
            return 1UL + FfiConverterTypeJoiningList.allocationSize(value)
        }
    }

    override fun write(value: JoiningList?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeJoiningList.write(value, buf)
        }
    }
}
