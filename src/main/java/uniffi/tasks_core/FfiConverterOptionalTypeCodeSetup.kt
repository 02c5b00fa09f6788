/*
 * Encodes a nullable CodeSetup inside a RustBuffer as one tag byte, 0 for null and 1 for present.
 * A present value is followed by FfiConverterTypeCodeSetup's own encoding. read, write and
 * allocationSize must keep this same layout.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeCodeSetup: FfiConverterRustBuffer<CodeSetup?> {
    override fun read(buf: ByteBuffer): CodeSetup? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCodeSetup.read(buf)
    }

    override fun allocationSize(value: CodeSetup?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The added 1 is the tag byte that write puts before the value.
            return 1UL + FfiConverterTypeCodeSetup.allocationSize(value)
        }
    }

    override fun write(value: CodeSetup?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCodeSetup.write(value, buf)
        }
    }
}
