/*
 * Stores a nullable RecoverySeed as one tag byte, followed by its encoding only when it is
 * present. vaultRecoverySeed() and vaultListRecoverySeed() use it to return null.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeRecoverySeed: FfiConverterRustBuffer<RecoverySeed?> {
    override fun read(buf: ByteBuffer): RecoverySeed? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRecoverySeed.read(buf)
    }

    override fun allocationSize(value: RecoverySeed?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra byte is the tag, so a 64-byte seed needs 65 bytes.
            return 1UL + FfiConverterTypeRecoverySeed.allocationSize(value)
        }
    }

    override fun write(value: RecoverySeed?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRecoverySeed.write(value, buf)
        }
    }
}
