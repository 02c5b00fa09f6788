/*
 * Stores a nullable Progress as one tag byte, followed by its encoding only when it is present.
 * write puts 0 or 1, and read accepts any non-zero byte as present.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeProgress: FfiConverterRustBuffer<Progress?> {
    override fun read(buf: ByteBuffer): Progress? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeProgress.read(buf)
    }

    override fun allocationSize(value: Progress?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For example, a 12-byte Progress needs 13 bytes.
            return 1UL + FfiConverterTypeProgress.allocationSize(value)
        }
    }

    override fun write(value: Progress?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeProgress.write(value, buf)
        }
    }
}
