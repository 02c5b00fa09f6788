/*
 * Moves a nullable Upload through a byte buffer using a leading tag byte: 0 for absent, or 1 for
 * present followed by the FfiConverterTypeUpload encoding.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeUpload: FfiConverterRustBuffer<Upload?> {
    override fun read(buf: ByteBuffer): Upload? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeUpload.read(buf)
    }

    override fun allocationSize(value: Upload?): ULong {
        // Null needs only the single tag byte.
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeUpload.allocationSize(value)
        }
    }

    override fun write(value: Upload?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeUpload.write(value, buf)
        }
    }
}
