/*
 * Converts a nullable Role to and from bytes with a leading presence byte. Read, allocationSize
 * and write share this layout, so the size reported must match what write emits.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeRole: FfiConverterRustBuffer<Role?> {
    override fun read(buf: ByteBuffer): Role? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRole.read(buf)
    }

    override fun allocationSize(value: Role?): ULong {
        // A null costs exactly the one tag byte.
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeRole.allocationSize(value)
        }
    }

    override fun write(value: Role?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRole.write(value, buf)
        }
    }
}
