/*
 * Stores a nullable RecoveryView as one tag byte, followed by its encoding only when it is
 * present. vaultRecovery() lifts its result through this converter.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeRecoveryView: FfiConverterRustBuffer<RecoveryView?> {
    override fun read(buf: ByteBuffer): RecoveryView? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRecoveryView.read(buf)
    }

    override fun allocationSize(value: RecoveryView?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The tag byte adds one, so a 20-byte view needs 21 bytes.
            return 1UL + FfiConverterTypeRecoveryView.allocationSize(value)
        }
    }

    override fun write(value: RecoveryView?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRecoveryView.write(value, buf)
        }
    }
}
