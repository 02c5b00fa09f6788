/*
 * Stores a nullable PairJoinInfo as one tag byte, followed by its encoding only when it is
 * present. pairingJoinPending() lifts its result through this converter.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypePairJoinInfo: FfiConverterRustBuffer<PairJoinInfo?> {
    override fun read(buf: ByteBuffer): PairJoinInfo? {
        // A zero tag is null; any other tag byte is treated as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePairJoinInfo.read(buf)
    }

    override fun allocationSize(value: PairJoinInfo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra byte is the tag, so a 30-byte value needs 31 bytes.
            return 1UL + FfiConverterTypePairJoinInfo.allocationSize(value)
        }
    }

    override fun write(value: PairJoinInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePairJoinInfo.write(value, buf)
        }
    }
}
