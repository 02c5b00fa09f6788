/*
 * Encodes a nullable Repeat into a byte buffer as a one-byte tag (0 for null, 1 followed by the
 * bytes FfiConverterTypeRepeat writes) and decodes it back the same way.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeRepeat: FfiConverterRustBuffer<Repeat?> {
    override fun read(buf: ByteBuffer): Repeat? {
        // Any nonzero tag is read as a present value.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRepeat.read(buf)
    }

    override fun allocationSize(value: Repeat?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeRepeat.allocationSize(value)
        }
    }

    override fun write(value: Repeat?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRepeat.write(value, buf)
        }
    }
}
